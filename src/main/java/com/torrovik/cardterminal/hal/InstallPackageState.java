package com.torrovik.cardterminal.hal;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

/**
 * Enumerates the states of a package installation
 * 
 *
 */

public enum InstallPackageState implements ErrorCode {
	SUCCESS(200),
	/** Error state */
	FAILED(209),
	FAILED_INVALID_APK(201),
	FAILED_PERMISSION_FAILED(202),
	FAILED_NO_SPACE(203),
	FAILED_SIGNATURE_FAILED(204),
	FAILED_VERSION_DOWNGRADE(207),
	INSTALL_NOT_STARTED(208);

	private final int code;

	private InstallPackageState(int code) {
		this.code = code;
	}

	/**
	 * Looks up the item according to its code
	 * 
	 * @param code the item code
	 * @return the item corresponding to the code
	 */
	static InstallPackageState lookup(int code) {
		// Returns the first state whose value equals code, or null when none matches.
		for(InstallPackageState state : InstallPackageState.values()) {
			if(state.getValue() == code)
				return state;
		}
		return null;
	}	

	@Override
	public ModuleCode getModuleCode() {
		return ModuleCode.MODULE_UPGRADE_SW;
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public String code() {
		// Module value times 1000 plus the state value. For example, module 3 with
		// FAILED_INVALID_APK gives "3201".
		return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
	}
}
