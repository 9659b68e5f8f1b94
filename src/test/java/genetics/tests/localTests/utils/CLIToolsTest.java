/*
 * Tests CLITools.getOption, which finds a named token in the argument array and returns the token
 * after it. It returns the default when the name is absent or last.
 */
package genetics.tests.localTests.utils;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.lib.tools.CLITools;

import static org.junit.Assert.*;
import org.junit.Test;

public class CLIToolsTest {
	@Test
	public void testParameterParsing() {
		String[] args = new String[] { "a", "b", "c" };
		assertEquals("X", CLITools.getOption(args, "d", "X", ConfigOption.Type.STRING));
		assertEquals("X", CLITools.getOption(args, "c", "X", ConfigOption.Type.STRING));
		assertEquals("c", CLITools.getOption(args, "b", "X", ConfigOption.Type.STRING));
		// For BOOLEAN, the name's presence alone yields "true".
		assertEquals("true", CLITools.getOption(args, "b", "false", ConfigOption.Type.BOOLEAN));
	}

	@Test
	public void testMultiString() {
		String[] args = new String[] { "a", "b", "\"c", "asd\"A", "ss\"", "v", "\"asd" };
		assertEquals("b", CLITools.getOption(args, "a", "X", ConfigOption.Type.STRING));
		// A value opening with a quote is joined with spaces up to a token ending in a quote; only
		// the outer quotes are removed, and an unclosed quote runs to the end.
		assertEquals("c asd\"A ss", CLITools.getOption(args, "b", "X", ConfigOption.Type.STRING));
		assertEquals("asd", CLITools.getOption(args, "v", "X", ConfigOption.Type.STRING));
	}
}
