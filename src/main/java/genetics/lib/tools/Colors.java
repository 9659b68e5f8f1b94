/*
 * Shared palette and helpers for deriving colours: blending between two colours by a quality
 * score, grey levels for quality, lighter, darker or transparent variants, and a colour for
 * p-values.
 */
package genetics.lib.tools;

import java.awt.Color;

public class Colors {

	public static final Color LIGHT_BLUE = new Color(12835327);

	public static final Color LIGHT_GREEN = new Color(13495179);

	public static final Color LIGHT_RED = new Color(16761817);

	public static final Color DARK_GREEN = new Color(6528 * 4);

	public static final Color DARK_ORANGE = new Color(15096832);

	public static final Color BLUEISH_GREEN = new Color(7399329);

	public static final Color BACKGROUND = Color.white;

	public static final Color ORANGE = new Color(0xFFAC66);

	public static final Color VIOLET = new Color(0xEBADFF);

	public static final Color BLUEISH = new Color(13883391);

	public static final Color SANDY = new Color(0xFBF380);

	public static final Color BASE_A = new Color(0x74FF24);

	public static final Color BASE_C = new Color(0x444444);

	public static final Color BASE_T = new Color(0xFF454E);

	public static final Color BASE_G = new Color(0x5B42FF);

	public static final Color BASE_N = BLUEISH;

	public static final Color BASE_I = ORANGE;

	public static final Color BASE_D = VIOLET;
	
	public static final Color PHENOTYPE = new Color(0xF2, 0xF2, 0xF2);

	/**
	 * Fixed step added or removed per channel by the one-argument lighter and darker helpers.
	 */
	private static int colorDifference = 50;

	public static Color getShadowColor(Color background) {
		// Compares the channel sum, from 0 to 765, against 200; white (765) gets a darker shadow
		// and near-black colours get a lighter one.
		if (background.getRed() + background.getGreen() + background.getBlue() > 200)
			return Colors.createDarkerColor(background);
		else
			return Colors.createLighterColor(background);
	}

	/**
	 * Returns a color between two colors, depending on the percentage of the good color
	 *
	 * @param good       <br>
	 *                   Color representing 1
	 * @param bad        <br>
	 *                   Color representing 0
	 * @param percentage <br>
	 *                   0..1
	 */
	public static Color getQualityColor(Color good, Color bad, double percentage, int alpha) {
		// Scales the 0..1 fraction to an integer out of 100, truncating; for example, 0.505
		// becomes 50.
		return Colors.getQualityColor(good, bad, (int) (percentage * 100), 100, alpha);
	}

	/**
	 * Returns a color between two colors, depending on the percentage of the good color
	 *
	 * @param good       <br>
	 *                   Color representing max
	 * @param bad        <br>
	 *                   Color representing 0
	 * @param percentage 0..maxQuality
	 */
	public static Color getQualityColor(Color good, Color bad, int percentage, int maxQuality, int alpha) {
		if (percentage == 255 || percentage <= 0)
			return bad;
		else if (percentage >= maxQuality)
			return good;
		else {
			// Each channel moves linearly from the bad colour at p = 0 to the good colour at p =
			// 1. For example, with good red 200, bad red 100 and p = 0.25, red is 100 + 100 × 0.25
			// = 125.
			double p = percentage / (double) maxQuality;
			int r, g, b;

			int goodRed = good.getRed();
			int badRed = bad.getRed();
			int goodGreen = good.getGreen();
			int badGreen = bad.getGreen();
			int goodBlue = good.getBlue();
			int badBlue = bad.getBlue();

			r = Math.min(goodRed, badRed);
			if (goodRed > badRed)
				r += Math.abs(goodRed - badRed) * p;
			else
				r += Math.abs(goodRed - badRed) * (1.0 - p);

			g = Math.min(goodGreen, badGreen);
			if (goodGreen > badGreen)
				g += Math.abs(goodGreen - badGreen) * p;
			else
				g += Math.abs(goodGreen - badGreen) * (1.0 - p);

			b = Math.min(goodBlue, badBlue);
			if (goodBlue > badBlue)
				b += Math.abs(goodBlue - badBlue) * p;
			else
				b += Math.abs(goodBlue - badBlue) * (1.0 - p);


			return new Color(r, g, b, alpha);
		}
	}


	/**
	 * Returns a grey scale value for a quality
	 */
	public static Color getQualityGrayScale(int quality, int maxQuality) {
		// Runs from grey 200 at quality 0 down to 50 at maxQuality; for example, 15 of 30 gives
		// 200 − 75 = 125. Qualities above the maximum are capped first.
		quality = Math.min(maxQuality, quality);
		// Negative qualities would push the value past 200, so it is capped at 0xC8 (200).
		int r = Math.min(0xC8, (int) (200 - 150 * (quality / (double) maxQuality)));
		int g = Math.min(0xC8, (int) (200 - 150 * (quality / (double) maxQuality)));
		int b = Math.min(0xC8, (int) (200 - 150 * (quality / (double) maxQuality)));
		return new Color(r, g, b);
	}

	/**
	 * Returns a grey scale value for a quality
	 */
	public static Color getQualityGrayScaleInverted(int quality, int maxQuality) {
		quality = Math.min(maxQuality, quality);
		// Runs from grey 100 at quality 0 up to 255 at maxQuality; for example, 15 of 30 gives 100
		// + 0.5 × 155 = 177.
		double p = quality / (double) maxQuality;
		int r = (int) (100 + p * (0xFF - 100));
		int g = (int) (100 + p * (0xFF - 100));
		int b = (int) (100 + p * (0xFF - 100));
		return new Color(r, g, b);
	}

	public static Color createTransparentColor(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	public static Color createLighterColor(Color base) {
		// Adds the fixed step to each channel, capped at 255, and keeps the alpha.
		return new Color(Math.min(0xFF, base.getRed() + colorDifference), Math.min(0xFF, base.getGreen() + colorDifference), Math.min(0xFF, base.getBlue() + colorDifference), base.getAlpha());
	}

	public static Color createLighterColor(Color base, double percentage) {
		// The step is a share of the mean channel value; for example, (90, 120, 150) with 0.5
		// gives a step of 60 and the colour (150, 180, 210).
		final int change = (int) (((base.getRed() + base.getGreen() + base.getBlue()) / 3.0) * (percentage));
		return new Color(Math.min(0xFF, base.getRed() + change), Math.min(0xFF, base.getGreen() + change), Math.min(0xFF, base.getBlue() + change), base.getAlpha());
	}

	public static Color createDarkerColor(Color base) {
		return new Color(Math.max(0, base.getRed() - colorDifference), Math.max(0, base.getGreen() - colorDifference), Math.max(0, base.getBlue() - colorDifference), base.getAlpha());
	}

	public static Color createDarkerColor(Color base, double percentage) {
		final int change = (int) (((base.getRed() + base.getGreen() + base.getBlue()) / 3.0) * (percentage));
		// Each channel is clamped at 0, so dark colours lose less than the full step.
		return new Color(Math.max(0, base.getRed() - change), Math.max(0, base.getGreen() - change), Math.max(0, base.getBlue() - change), base.getAlpha());
	}

	public static Color getPvalueColor(double pvalue) {
		// Below 0.01 is dark green, below 0.05 is olive, and anything else, including exactly
		// 0.05, is red.
		if (pvalue < 0.01) {
			return Colors.DARK_GREEN;
		}
		else if (pvalue < 0.05) {
			return new Color(0x8F8F00);
		}
		else {
			return Color.RED;
		}
	}

}
