/*
 * Reads command-line values for configuration options and prints the option list. applyOptions
 * finds each option's flag through getOption and stores the text it returns, while printOptions
 * lists each flag with the default from getOptionDefaultValue.
 */
package genetics.lib.tools;

import genetics.apps.framework.data.internal.config.ConfigOption;

import java.util.List;

public class CLITools {

	/**
	 * Scans for the first exact match of the flag. A boolean flag yields "true" without reading a
	 * value. A flag in last position yields nothing, and the scan continues.
	 */
	public static String getOption(String[] parameters, String option, String defaultValue, ConfigOption.Type type) {
		for (int i = 0; i < parameters.length; i++) {
			if (parameters[i].equals(option)) {
				if (type == ConfigOption.Type.BOOLEAN)
					return "true";

				if (parameters.length > (i + 1)) {
					if (type == ConfigOption.Type.STRING) {
						// A value that opens with a quote is rebuilt from the following tokens
						// until one ends with a quote; for example, the tokens "my, long and name"
						// give my long name. Without a closing quote, all remaining tokens are
						// joined.
						if (parameters[i + 1].startsWith("\"")) {
							String value = parameters[i + 1].substring(1);
							for (int loop = 2; (i + loop) < parameters.length; loop++) {
								value += " ";
								if (parameters[i + loop].endsWith("\"")) {
									value += parameters[i + loop].substring(0, parameters[i + loop].length() - 1);
									break;
								} else
									value += parameters[i + loop];
							}
							return value;
						} else
							return parameters[i + 1];
					} else
						return parameters[i + 1];

				}
			}
		}
		return defaultValue;
	}

	public static String getOptionDefaultValue(ConfigOption option) {
		switch (option.getType()) {
			case BOOLEAN:
				// Boolean, double and integer defaults are printed as their plain string form.
				return "" + option.getValue();
			case DOUBLE:
				return "" + option.getValue();
			case INTEGER:
				return "" + option.getValue();
			case PERCENTAGE:
				// Percentages are stored as fractions and shown scaled up, so 0.25 prints as 25.0.
				return "" + (((Double) option.getValue()) * 100.0);
			case STRING:
			default:
				// Not supported
		}
		// String and any other type report an empty default.
		return "";
	}

	/**
	 * Prints all command line options with a description and its default value
	 */
	public static void printOptions(List<ConfigOption> options) {
		for (ConfigOption option : options) {
			System.out.println(" " + option.getOption() + "\t" + (option.isHidden() ? "Experimental: " : "") + option.getName() + " , default: " + CLITools.getOptionDefaultValue(option));
		}
	}

	/**
	 * Applies all provided command line values
	 */
	public static void applyOptions(List<ConfigOption> options, String[] parameters) {
		for (ConfigOption option : options) {
			// A null default means only flags actually present on the command line overwrite an
			// option's value.
			String value = CLITools.getOption(parameters, option.getOption(), null, option.getType());
			if (value != null)
				option.setStringValue(value);
		}
	}
}
