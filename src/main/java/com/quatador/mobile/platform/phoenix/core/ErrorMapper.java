package com.quatador.mobile.platform.phoenix.core;

import java.util.HashMap;
import java.util.Map;

class ErrorMapper {

	/**
	 * Maps an SDK error code to a telemetry error code from 1 to 7 and its message,
	 * and puts both into the given data, or into a new map when the data is null.
	 */
	static Map<String, Object> addErrorFields(Map<String, Object> data, int error) {

		String message = null;
		int errorCode = 0;
		// Only -20 to -25 map to 1 to 6. Every other code, including 0, maps to 7, "General
		// error".
		if (-20 == error) {
			errorCode = 1;
			message = "Invalid request";
		} else if (-21 == error) {
			errorCode = 2;
			message = "Reauthorize user";
		} else if (-22 == error) {
			errorCode = 3;
			message = "Unauthorized client";
		} else if (-23 == error) {
			errorCode = 4;
			message = "Invalid Scope";
		} else if (-24 == error) {
			errorCode = 5;
			message = "Network error";
		} else if (-25 == error) {
			errorCode = 6;
			message = "Server error";
		} else {
			errorCode = 7;
			message = "General error";
		}
		// A non-null map is modified in place and returned, not copied.
		if (data != null) {
			data.put("error_code", errorCode);
			data.put("p_e_msg", message);
		} else {
			data = new HashMap<>();
			data.put("error_code", errorCode);
			data.put("p_e_msg", message);
		}
		return data;
	}

}
