/*
 * Works across lists of config options: one helper copies default values onto matching options,
 * and the other flattens options into separate argument tokens. Options are matched by their flag
 * text, and each option's kind decides how its value is read or written.
 */
package genetics.apps.framework.data.internal.config;

import java.util.List;

public class ConfigTools {


    /**
     * Apply the default values to the configs
     * @param defaults
     * @param configs
     */
    public static void applyDefaultValues(List<ConfigOption> defaults,
                                          List<ConfigOption> configs) {

        // Every default is checked against every config, so when two defaults share a flag, the
        // later one wins.
        for (ConfigOption config : configs) {
            for (ConfigOption defaultValue : defaults) {
                // Hidden configs are never changed, and matching uses the flag rather than the
                // name.
                if (!config.isHidden()
                        && config.getOption().equals(defaultValue.getOption())) {
                    if (config.getType() == ConfigOption.Type.ENUM) {

                        // The default holds a constant's name, so the config's own enum class is
                        // searched for that name; with no match, the config keeps its value. The
                        // config's current value must be an enum constant for this lookup.
                        for (Object enumValue : config.getValue().getClass().getEnumConstants()) {
                            if (((Enum) enumValue).name().equals(defaultValue.getValue()))
                                config.setValue(enumValue);
                        }
                    } else {
                        // Other kinds take the default's value object itself.
                        config.setValue(defaultValue.getValue());
                    }
                }
            }
        }
    }

    /**
     * Parse the config information into a list of arguments.
     * @param arguments String list with the arguments
     * @param options config information
     */
    public static void parseArguments(List<String> arguments,
                                      List<ConfigOption> options) {
        // A null list adds nothing and leaves arguments untouched.
        if (options == null) {
            return;
        }
        for (int i = 0; i < options.size(); i++) {

            ConfigOption option = options.get(i);
            switch (option.getType()) {
                case BOOLEAN:
                    // A boolean becomes a lone flag when true and adds nothing when false.
                    if ((Boolean) option.getValue()) {
                        arguments.add(option.getOption());
                    }
                    break;
                case INTEGER:
                    // Unlike parseOptions, this emits a value of -1 as well.
                    arguments.add(option.getOption());
                    arguments.add(option.getValue() + "");
                    break;
                // Flag and value go in as two tokens; a percentage stays as the raw fraction, so
                // 0.25 is added as "0.25" without a % sign.
                case PERCENTAGE:
                case DOUBLE:
                case STRING:
                case ENUM:
                    arguments.add(option.getOption());
                    arguments.add(option.getValue() + "");

                    break;
                case FREE:
                    // A free value is added as a single token without a flag.
                    arguments.add(option.getValue() + "");
                    break;
            }
        }
    }
}
