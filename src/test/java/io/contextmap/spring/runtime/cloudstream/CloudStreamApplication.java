package io.contextmap.spring.runtime.cloudstream;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * An application with one function, bound as input ("orders") and output ("shipments") through
 * whichever Cloud Stream binder is on the classpath.
 */
@SpringBootApplication
public class CloudStreamApplication {

	/**
	 * Binding names are the function name plus -in-0 or -out-0, so they must match the bean method
	 * ship().
	 */
	private static final String[] BINDINGS = {"--spring.cloud.function.definition=ship",
			"--spring.cloud.stream.bindings.ship-in-0.destination=orders", "--spring.cloud.stream.bindings.ship-in-0.group=shipping",
			"--spring.cloud.stream.bindings.ship-out-0.destination=shipments"};

	public static String[] with(String... arguments) {
		// The extra arguments come after the bindings.
		return Stream.concat(Arrays.stream(BINDINGS), Arrays.stream(arguments)).toArray(String[]::new);
	}

	@Bean
	public Function<String, String> ship() {
		// Identity function: only the shape of the bindings matters to the scan.
		return order -> order;
	}
}
