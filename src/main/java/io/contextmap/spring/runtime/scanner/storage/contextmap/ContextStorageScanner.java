/*
 * Builds storage entries from the classes marked with the ContextStorage annotation under the
 * application's component-scan packages. scan marks the execution as having scanned storages,
 * collects the annotated types and passes each one through mapType, dropping the types that yield
 * no storage. mapType reads the annotation's name and type values by attribute name. A missing or
 * empty name means the type is skipped, while an unknown type still yields a storage, just without
 * a type.
 */
package io.contextmap.spring.runtime.scanner.storage.contextmap;

import io.contextmap.annotations.storage.ContextStorage;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageType;
import io.contextmap.spring.runtime.reflection.AnnotatedTypeScanner;
import io.contextmap.spring.runtime.reflection.AnnotationFunctions;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextStorageScanner extends AbstractRuntimeScanner {

	private final ScanApplicationContext context;

	private static Logger logger = LoggerFactory.getLogger(ContextStorageScanner.class);

	public ContextStorageScanner(ScanApplicationContext context) {
		this.context = context;
	}

	@Override
	public void scan(Scan data) {

		// Set before the lookup, so the flag is on even when no annotated types exist.
		data.getExecution().setScannedStorages(true);

		AnnotatedTypeScanner typeScanner = new AnnotatedTypeScanner(ContextStorage.class);
		Set<Class<?>> typesAnnotatedWithContextStorage = typeScanner.findTypes(context.getComponentScanPackages());

		// mapType gives empty for types without a usable name; these become null here and are
		// filtered out.
		List<Storage> storages = typesAnnotatedWithContextStorage.stream()
				.map(type -> mapType(type).orElse(null))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		data.addStorages(storages);
	}

	private Optional<Storage> mapType(Class<?> type) {

		final Optional<Annotation> optionalAnnotation = AnnotationFunctions.getAnnotation(type,
				ContextStorage.class.getName());

		// Both values are fetched by attribute name and cast; if the annotation cannot be read,
		// name and storageType both end up null.
		final String name = (String) optionalAnnotation
				.flatMap(annotation -> AnnotationFunctions.getAnnotationFieldValue(annotation, "name"))
				.orElse(null);

		final ContextStorage.StorageType storageType = (ContextStorage.StorageType) optionalAnnotation
				.flatMap(annotation -> AnnotationFunctions.getAnnotationFieldValue(annotation, "type"))
				.orElse(null);

		if (name != null && !name.isEmpty()) {
			final Storage storage = new Storage();
			// The raw name is passed through the context's SpEL resolution before it is stored.
			storage.setName(context.resolveSpELStringValue(name));
			if (storageType != null) {
				try {
					// Converts the annotation's enum to the model enum by constant name; a name
					// missing from StorageType makes valueOf throw, which is only logged, and the
					// storage is still returned without a type.
					storage.setType(StorageType.valueOf(storageType.name()));
				} catch (Exception e) {
					logger.info("Unable to scan storage type due to unknown type " + storageType.name());
				}
			}
			return Optional.of(storage);
		}

		return Optional.empty();
	}
}
