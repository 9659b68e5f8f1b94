/*
 * Holds one command-line setting (a display name, the flag written before its value, a value kind
 * and the current value) and turns lists of settings into argument text. setStringValue converts
 * text input into the value object that parseOptions later casts back by kind. The stored value
 * must therefore match the kind: an Integer for INTEGER, a Double for PERCENTAGE and DOUBLE, and a
 * Boolean for BOOLEAN. The hidden flag plays no part in either conversion here.
 */
package genetics.apps.framework.data.internal.config;

import java.util.List;

public class ConfigOption implements Cloneable {

    /**
     * The kind decides both how setStringValue parses text and how parseOptions renders the value;
     * FREE values are written without any flag.
     */
    public enum Type {
        BOOLEAN, INTEGER, DOUBLE, PERCENTAGE, ENUM, STRING, FREE
    }

    private String name;
    /**
     * The flag text placed before the value in generated arguments, and the key ConfigTools uses
     * to match defaults to configs.
     */
    private String option;

    private Type type;

    private Object value;
    private boolean hidden = false;

    public ConfigOption(String name, String option, Type type,
                        Object value, boolean hidden) {
        this.name = name;
        this.option = option;
        this.type = type;
        this.value = value;
        this.hidden = hidden;
    }

    public ConfigOption(String name, String option, Type type, Object value) {
        this(name, option, type, value, false);
    }

    /**
     * Set the value as a string in this option.
     * @param value String
     */
    public void setStringValue(String value) {

        switch (getType()) {
            case INTEGER:
                // Commas and dots are both dropped as grouping marks, so "1,000" and "1.000" both
                // become 1000, and "2.5" becomes 25.
                value = value.replaceAll("[,.]", "");
                setValue(Integer.parseInt(value));
                break;
            case PERCENTAGE:
                Double tempValue = Double.valueOf(value);

                setValue(tempValue);
                break;
            case DOUBLE:
                // A decimal comma is turned into a dot, so "0,5" parses as 0.5.
                value = value.replaceAll("[,]", ".");
                setValue(Double.parseDouble(value));
                break;
            case BOOLEAN:
                setValue(Boolean.valueOf(value));
                break;
            case ENUM:
                // When the current value is an enum constant, the text is stored only if it
                // exactly matches a constant name; otherwise the old value stays.
                if(this.value.getClass().isEnum()){
                    Object[] values = this.value.getClass().getEnumConstants();

                    for (Object temp : values) {
                        if (((Enum) temp).name().equals(value)) {
                            setValue(value);
                        }
                    }
                } else {
                    // With no enum constant to check against, any text is accepted as is.
                    this.value = value;
                }
                break;
            case STRING:
            case FREE:
                this.value = value;
                break;
        }
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getOption() {
        return option;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        return name + " " + value;
    }

    @Override
    public ConfigOption clone() {
        return new ConfigOption(name, option, type, value);
    }

    /**
     * Create the command arguments parsing the current options.
     * @param options ConfigOption list
     * @return String with the command arguments
     */
    public static String parseOptions(List<ConfigOption> options) {
        // A null list yields an empty string rather than an error.
        if (options == null) {
            return "";
        }
        String optionsString = "";
        for (ConfigOption option : options) {
            switch (option.getType()) {
                case INTEGER:

                    // The cast requires an Integer value; -1 leaves the flag and its value out
                    // entirely.
                    int value = (Integer) option.getValue();

                    if (value != -1) {
                        optionsString += option.getOption() + " " + value + " ";
                    }
                    break;
                case PERCENTAGE:
                    // The stored fraction is scaled, so 0.25 is written as "25.0% ".
                    optionsString += option.getOption() + " " +
                            (((Double) option.getValue()) * 100.0) + "% ";
                    break;
                case DOUBLE:
                    optionsString += option.getOption() + " " + option.getValue() + " ";
                    break;
                case BOOLEAN:
                    // True writes only the flag and false writes nothing.
                    optionsString += ((Boolean) option.getValue()) ?
                            option.getOption() + " " : "";
                    break;
                case ENUM:
                    if(option.getValue().getClass().isEnum()){
                        optionsString += option.getOption() + " " + ((Enum) option.getValue()).name() + " ";
                    } else {
                        optionsString += option.getOption() + " " + option.getValue().toString() + " ";
                    }
                    break;
                case STRING:
                    optionsString += option.getOption() + " " + option.getValue() + " ";
                    break;
                case FREE:
                    // Free text is appended as is, with no flag and no trailing space added.
                    optionsString += option.getValue();
                    break;
            }

        }
        // Every other piece ends with a space, so a result ending in a non-FREE option has a
        // trailing space.
        return optionsString;
    }
}
