package io.contextmap.spring.runtime.scanner;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;

/**
 * Simple scanner that determines the component's name.
 * <p>
 * If no multi-module component name is given, it uses the application id passed to the scan.
 */
public class NameScanner extends AbstractRuntimeScanner {
	
	private final ScanApplicationContext context;
	
	public NameScanner(ScanApplicationContext context) {
		this.context = context;
	}

	@Override
	public void scan(Scan data) {
		Parameters parameters = context.getParameters();
		
		// A non-empty multi-module name takes precedence over the application id and also marks
		// the module name.
		if (parameters.getMultiModuleComponentName() != null && !parameters.getMultiModuleComponentName().isEmpty()) {
			data.getScannedComponent().setName(parameters.getMultiModuleComponentName());
			data.getScannedComponent().setModuleName("not-module-but-runtime-scan");
		} else {
			data.getScannedComponent().setName(context.getApplicationId());
		}
	}

}
