/*
 * Most tests start the application against a fresh loopback receiver with one property overridden.
 * They wait for any scan thread, then check that nothing arrived and that the captured log gives
 * the reason. Two tests call NameScanner and ScanApplicationContext directly, without starting an
 * application. OrderAnnotation puts the dry run after every unannotated test; those keep no fixed
 * order among themselves.
 */
package io.contextmap.spring.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.http.SendClient;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.ScannedComponent;
import io.contextmap.spring.runtime.scanner.NameScanner;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The rules that decide whether a scan is made and sent, and which packages it reads. Only the
 * last test lets a scan run, as one scan is made per class loader.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScanRulesTest {

	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class Application {
	}

	/**
	 * try-with-resources closes the context and then the receiver even when an assertion fails.
	 * receivedAnything first joins the contextmap-scan thread for up to a minute, so a late scan
	 * is still seen.
	 */
	private void assertNothingSent(String expectedLog, CapturedOutput output, String... arguments) throws Exception {
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(Application.class, arguments)) {
			assertThat(receiver.receivedAnything()).isFalse();
			assertThat(output).contains(expectedLog);
		}
	}

	@Test
	void disabledScanSendsNothing(CapturedOutput output) throws Exception {
		assertNothingSent("ContextMap runtime scan is not enabled", output, "--contextmap.enabled=false");
	}

	@Test
	void missingKeySendsNothing(CapturedOutput output) throws Exception {
		// The empty value overrides the key that the receiver's start supplies, so the key check
		// is what fails and logs.
		assertNothingSent("Missing required \"contextmap.key\"", output, "--contextmap.key=");
	}

	@Test
	void missingNameSendsNothing(CapturedOutput output) throws Exception {
		// The empty value overrides orders-service, leaving no component name.
		assertNothingSent("ContextMap is missing a required property", output, "--spring.application.name=");
	}

	@Test
	void keyThatIsNoUserAndSecretStopsTheStart() throws Exception {
		// The key decodes to text with no colon, so it cannot split into user and secret. The
		// start then fails outright, with IllegalArgumentException at the root of the exception
		// chain.
		try (ScanReceiver receiver = new ScanReceiver()) {
			// Base64 of "no-colon"
			assertThatThrownBy(() -> receiver.start(Application.class, "--contextmap.key=bm8tY29sb24="))
					.hasRootCauseInstanceOf(IllegalArgumentException.class);
		}
	}

	@Test
	void multiModuleComponentNameWins() throws Exception {
		Parameters parameters = new Parameters();
		parameters.setMultiModuleComponentName("shop");
		Scan scan = new Scan();
		// The scanned component is set first, as NameScanner fills in its name and module name.
		scan.setScannedComponent(new ScannedComponent());

		// Null context and bean factory suffice, since the name comes from the parameters: the
		// multi-module name shop takes the place of orders-service.
		new NameScanner(new ScanApplicationContext(null, null, parameters, "orders-service")).scan(scan);

		// Checked on the JSON that would be sent, so the asserted field names are the serialized
		// ones.
		assertThat(SendClient.toJson(scan)).contains("\"name\":\"shop\"", "\"moduleName\":\"not-module-but-runtime-scan\"");
	}

	@Configuration
	@ComponentScan("io.contextmap.annotations")
	static class ScanningConfiguration {
	}

	@Test
	void packagesDeclaredOnAProxiedConfigurationAreRead() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ScanningConfiguration.class)) {
			// Exactly the one package named in @ComponentScan, and nothing else.
			assertThat(new ScanApplicationContext(context, context.getBeanFactory(), new Parameters(), "orders-service")
					.getComponentScanPackages()).containsExactly("io.contextmap.annotations");
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void dryRunScansButSendsNothing(CapturedOutput output) throws Exception {
		assertNothingSent("ContextMap dry-run completed", output, "--contextmap.dryRun=true");
	}
}
