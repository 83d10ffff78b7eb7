package com.weldario.app.unit.lunarcalendar;

import java.util.Calendar;

/**
 * Chinese lunar date of a Gregorian day, computed from astronomy in China time (UTC+8; before
 * 1929 the Beijing meridian, 116°25' E, as the calendars of those years used):
 * a month starts on the day of a new moon (mean phase plus the periodic terms of Meeus,
 * Astronomical Algorithms ch. 49); the month holding the winter solstice is month 11; in a
 * span of 13 months between two such months, the first month without a major solar term
 * (sun longitude a multiple of 30 degrees, from VSOP87 as in Meeus ch. 25) is the leap month.
 */
public class Lunar {
	private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
	private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
	private static final String[] MONTH = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String[] DIGIT = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
	private static final double SYNODIC = 29.530588861;

	private int year;
	private int month;
	private int day;
	private boolean leap;

	/**
	 * The civil date comes from the device time zone, while the new moons are placed in China
	 * time.
	 */
	public Lunar(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		int jdn = julianDayNumber(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		int gy = c.get(Calendar.YEAR);
		// k is the lunation whose first day is on or before this day, and before the next one.
		int k = (int) Math.floor((jdn - 2451550.1) / SYNODIC);
		while (newMoonDay(k + 1) <= jdn) {
			k++;
		}
		while (newMoonDay(k) > jdn) {
			k--;
		}
		int a11 = month11(gy);
		int b11;
		int solsticeYear = gy;
		// If this year's month 11 starts after today, today lies between last year's month 11 and
		// this one. The span then opens in gy - 1.
		if (a11 > k) {
			b11 = a11;
			a11 = month11(gy - 1);
			solsticeYear = gy - 1;
		} else {
			b11 = month11(gy + 1);
		}
		int diff = k - a11;
		// Months are counted from 11. diff 0 is month 11, diff 1 is 12, and diff 2 gives m = 13,
		// which wraps to 1 (正月).
		int m = diff + 11;
		// Two month-11s 13 lunations apart mean one of the months between them is a leap month.
		if (b11 - a11 > 12) {
			int leapOffset = 1;
			// Offset 1 onward, since month 11 holds the solstice. A month with the same sector at
			// its start and at the next month's start crosses no multiple of 30 degrees.
			while (leapOffset < 13 && termSector(newMoonDay(a11 + leapOffset)) != termSector(newMoonDay(a11 + leapOffset + 1))) {
				leapOffset++;
			}
			// From the leap month on, numbers drop by one. With leapOffset 6, diff 5 and diff 6
			// are both month 4, and the second is "闰四".
			if (diff >= leapOffset) {
				m = diff + 10;
				leap = diff == leapOffset;
			}
		}
		month = m > 12 ? m - 12 : m;
		// Months 11 and 12 at the start of the span (diff at most 2) belong to solsticeYear. Those
		// at its end, and all months from 正月 on, belong to the next year.
		year = (month >= 11 && diff < 4) ? solsticeYear : solsticeYear + 1;
		// The new-moon day itself is day 1.
		day = jdn - newMoonDay(k) + 1;
	}

	/** Number of the lunar year, e.g. 2024 up to the new year of 2025. */
	public int getYear() {
		return year;
	}

	/** Sexagenary name of the lunar year, e.g. "甲辰". */
	public String getLunarYear() {
		// Year 4 is 甲子 (index 0). For 2024, 2020 % 60 = 20 gives GAN[0] 甲 and ZHI[8] 辰. Adding 60
		// keeps the index non-negative for years below 4.
		int i = ((year - 4) % 60 + 60) % 60;
		return GAN[i % 10] + ZHI[i % 12];
	}

	/** e.g. "正", "闰四", "腊". */
	public String getLunarMonth() {
		return (leap ? "闰" : "") + MONTH[month - 1];
	}

	/** e.g. "初一", "十五", "廿三", "三十". */
	public String getLunarDay() {
		// Days 10, 20 and 30 would index DIGIT at -1, so they are named here.
		if (day == 10) {
			return "初十";
		}
		if (day == 20) {
			return "二十";
		}
		if (day == 30) {
			return "三十";
		}
		String[] tens = {"初", "十", "廿"};
		// Day 23 gives "廿" + DIGIT[2], that is "廿三".
		return tens[day / 10] + DIGIT[day % 10 - 1];
	}

	/** Text for a calendar cell: the month name on the first day of a month, otherwise the day. */
	public String getCellText() {
		return day == 1 ? getLunarMonth() + "月" : getLunarDay();
	}

	/** Lunation k of the lunar month 11 (the one holding the winter solstice) of Gregorian year y. */
	private static int month11(int y) {
		// The solstice always falls before Dec 31, so the month holding Dec 31 is month 11 or the
		// one after it.
		int dec31 = julianDayNumber(y, 12, 31);
		int k = (int) Math.floor((dec31 - 2451550.1) / SYNODIC);
		while (newMoonDay(k + 1) <= dec31) {
			k++;
		}
		while (newMoonDay(k) > dec31) {
			k--;
		}
		// The solstice (270 degrees, sector 9) is before Dec 31; if it came before month k
		// started, it lies in month k - 1.
		return termSector(newMoonDay(k)) >= 9 ? k - 1 : k;
	}

	/** Sector 0..11 (sun longitude / 30) at the start (China time) of day jdn. */
	private static int termSector(int jdn) {
		// JD jdn - 0.5 is 0h UT. Subtracting the zone offset gives the UT of China's midnight, and
		// deltaT then turns it into ephemeris time for sunLongitude.
		double jdUt = jdn - 0.5 - zone(jdn - 0.5);
		// A longitude of 275 degrees gives sector 9.
		return (int) Math.floor(sunLongitude(jdUt + deltaT(jdUt) / 86400.0) / 30.0);
	}

	/** Day (JDN, China time) of the new moon of lunation k (k = 0 is 2000-01-06). */
	static int newMoonDay(int k) {
		double jde = newMoon(k);
		// newMoon gives ephemeris time, so TT - UT is taken off before the zone offset is added.
		double jdUt = jde - deltaT(jde) / 86400.0;
		// Julian days start at noon. The +0.5 and floor give the civil day: JD 2451550.3 in China
		// time is JDN 2451550.
		return (int) Math.floor(jdUt + zone(jdUt) + 0.5);
	}

	/** Offset of China time from UT, in days, at Julian date jd. */
	private static double zone(double jd) {
		// 2425612.5 is 1929-01-01 0h UT. Before it the offset is the Beijing meridian, 116.4167 /
		// 360 = 0.3234 days (about 7h45m40s).
		return jd < 2425612.5 ? (116 + 25 / 60.0) / 360 : 8 / 24.0;
	}

	/** Meeus ch. 49: ephemeris time (JDE) of the new moon of lunation k. */
	private static double newMoon(int k) {
		// t is in Julian centuries (1236.85 lunations) from the k = 0 epoch.
		double t = k / 1236.85, t2 = t * t, t3 = t2 * t, t4 = t3 * t;
		double jde = 2451550.09766 + SYNODIC * k + 0.00015437 * t2 - 0.000000150 * t3 + 0.00000000073 * t4;
		double e = 1 - 0.002516 * t - 0.0000074 * t2;
		double m = rad(2.5534 + 29.10535670 * k - 0.0000014 * t2 - 0.00000011 * t3);
		double mp = rad(201.5643 + 385.81693528 * k + 0.0107582 * t2 + 0.00001238 * t3 - 0.000000058 * t4);
		double f = rad(160.7108 + 390.67050284 * k - 0.0016118 * t2 - 0.00000227 * t3 + 0.000000011 * t4);
		double om = rad(124.7746 - 1.56375588 * k + 0.0020672 * t2 + 0.00000215 * t3);
		jde += -0.40720 * Math.sin(mp) + 0.17241 * e * Math.sin(m) + 0.01608 * Math.sin(2 * mp)
				+ 0.01039 * Math.sin(2 * f) + 0.00739 * e * Math.sin(mp - m) - 0.00514 * e * Math.sin(mp + m)
				+ 0.00208 * e * e * Math.sin(2 * m) - 0.00111 * Math.sin(mp - 2 * f) - 0.00057 * Math.sin(mp + 2 * f)
				+ 0.00056 * e * Math.sin(2 * mp + m) - 0.00042 * Math.sin(3 * mp) + 0.00042 * e * Math.sin(m + 2 * f)
				+ 0.00038 * e * Math.sin(m - 2 * f) - 0.00024 * e * Math.sin(2 * mp - m) - 0.00017 * Math.sin(om)
				- 0.00007 * Math.sin(mp + 2 * m) + 0.00004 * Math.sin(2 * mp - 2 * f) + 0.00004 * Math.sin(3 * m)
				+ 0.00003 * Math.sin(mp + m - 2 * f) + 0.00003 * Math.sin(2 * mp + 2 * f) - 0.00003 * Math.sin(mp + m + 2 * f)
				+ 0.00003 * Math.sin(mp - m + 2 * f) - 0.00002 * Math.sin(mp - m - 2 * f) - 0.00002 * Math.sin(3 * mp + m)
				+ 0.00002 * Math.sin(4 * mp);
		// Planetary arguments: {amplitude, A0, rate per lunation}; the first also has -0.009173 T^2.
		double[][] pl = {{325, 299.77, 0.107408}, {165, 251.88, 0.016321}, {164, 251.83, 26.651886},
				{126, 349.42, 36.412478}, {110, 84.66, 18.206239}, {62, 141.74, 53.303771}, {60, 207.14, 2.453732},
				{56, 154.84, 7.306860}, {47, 34.52, 27.261239}, {42, 207.19, 0.121824}, {40, 291.34, 1.844379},
				{37, 161.72, 24.198154}, {35, 239.56, 25.513099}, {23, 331.55, 3.592518}};
		for (int i = 0; i < pl.length; i++) {
			// Only the first argument takes the T^2 term.
			double a = pl[i][1] + pl[i][2] * k - (i == 0 ? 0.009173 * t2 : 0);
			// Amplitudes are in millionths of a day.
			jde += pl[i][0] * 1e-6 * Math.sin(rad(a));
		}
		return jde;
	}

	/**
	 * Earth's heliocentric longitude: the VSOP87 series cut to its terms of about 0.1" and larger;
	 * each row is {amplitude 1e-8 rad, phase, frequency per Julian millennium}, one array per
	 * power of time.
	 */
	private static final double[][][] VSOP_L = {
			{{175347046, 0, 0}, {3341656, 4.6692568, 6283.07585}, {34894, 4.6261, 12566.1517},
					{3497, 2.7441, 5753.3849}, {3418, 2.8289, 3.5231}, {3136, 3.6277, 77713.7715},
					{2676, 4.4181, 7860.4194}, {2343, 6.1352, 3930.2097}, {1324, 0.7425, 11506.7698},
					{1273, 2.0371, 529.691}, {1199, 1.1096, 1577.3435}, {990, 5.233, 5884.927}, {902, 2.045, 26.298},
					{857, 3.508, 398.149}, {780, 1.179, 5223.694}, {753, 2.533, 5507.553}, {505, 4.583, 18849.228},
					{492, 4.205, 775.523}, {357, 2.92, 0.067}, {317, 5.849, 11790.629}, {284, 1.899, 796.298},
					{271, 0.315, 10977.079}, {243, 0.345, 5486.778}, {206, 4.806, 2544.314}, {205, 1.869, 5573.143},
					{202, 2.458, 6069.777}, {156, 0.833, 213.299}, {132, 3.411, 2942.463}, {126, 1.083, 20.775},
					{115, 0.645, 0.98}, {103, 0.636, 4694.003}, {102, 0.976, 15720.839}, {102, 4.267, 7.114},
					{99, 6.21, 2146.17}, {98, 0.68, 155.42}, {86, 5.98, 161000.69}, {85, 1.3, 6275.96},
					{85, 3.67, 71430.7}, {80, 1.81, 17260.15}, {79, 3.04, 12036.46}},
			{{628331966747.0, 0, 0}, {206059, 2.678235, 6283.07585}, {4303, 2.6351, 12566.1517}, {425, 1.59, 3.523},
					{119, 5.796, 26.298}, {109, 2.966, 1577.344}, {93, 2.59, 18849.23}, {72, 1.14, 529.69},
					{68, 1.87, 398.15}, {67, 4.41, 5507.55}, {59, 2.89, 5223.69}, {56, 2.17, 155.42}, {45, 0.4, 796.3},
					{36, 0.47, 775.52}, {29, 2.65, 7.11}, {21, 5.34, 0.98}, {19, 1.85, 5486.78}, {19, 4.97, 213.3},
					{17, 2.99, 6275.96}, {16, 0.03, 2544.31}},
			{{52919, 0, 0}, {8720, 1.0721, 6283.0758}, {309, 0.867, 12566.152}, {27, 0.05, 3.52}, {16, 5.19, 26.3},
					{16, 3.68, 155.42}, {10, 0.76, 18849.23}, {9, 2.06, 77713.77}, {7, 0.83, 775.52}, {5, 4.66, 1577.34}},
			{{289, 5.844, 6283.076}, {35, 0, 0}, {17, 5.49, 12566.15}, {3, 5.2, 155.42}, {1, 4.72, 3.52}},
			{{114, 3.142, 0}, {8, 4.13, 6283.08}, {1, 3.84, 12566.15}},
			{{1, 3.14, 0}}};

	/**
	 * Meeus ch. 25 (higher accuracy): apparent geocentric longitude of the sun in degrees,
	 * 0..360, at ephemeris time jde: VSOP87 plus 180 degrees, the FK5 correction, nutation in
	 * longitude and aberration.
	 */
	private static double sunLongitude(double jde) {
		double tau = (jde - 2451545.0) / 365250;
		double l = 0;
		// Horner's scheme over the powers of tau, highest first: L = L0 + L1 tau + L2 tau^2 + ...
		for (int p = VSOP_L.length - 1; p >= 0; p--) {
			double sum = 0;
			for (double[] term : VSOP_L[p]) {
				// The amplitude is in 1e-8 rad, hence l / 1e8 below.
				sum += term[0] * Math.cos(term[1] + term[2] * tau);
			}
			l = l * tau + sum;
		}
		double t = tau * 10;
		double om = rad(125.04452 - 1934.136261 * t);
		double ls = rad(280.4665 + 36000.7698 * t);
		double lm = rad(218.3165 + 481267.8813 * t);
		double nutation = -17.20 * Math.sin(om) - 1.32 * Math.sin(2 * ls) - 0.23 * Math.sin(2 * lm) + 0.21 * Math.sin(2 * om);
		// Adding 180 turns Earth's heliocentric longitude into the sun's geocentric one. Nutation,
		// the FK5 -0.09033" and aberration (-20.4898", distance taken as 1 AU) are all in arc
		// seconds.
		double deg = Math.toDegrees(l / 1e8) + 180 + (nutation - 0.09033 - 20.4898) / 3600;
		// Java's % keeps the sign, so a negative value is lifted into 0..360 below.
		deg %= 360;
		return deg < 0 ? deg + 360 : deg;
	}

	/** TT - UT in seconds (Espenak and Meeus polynomials, 1900-2150). */
	private static double deltaT(double jd) {
		// Decimal year. JD 2451544.5 is 2000-01-01 0h.
		double y = 2000 + (jd - 2451544.5) / 365.2425;
		double t;
		if (y < 1920) {
			t = y - 1900;
			return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
		} else if (y < 1941) {
			t = y - 1920;
			return 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t;
		} else if (y < 1961) {
			t = y - 1950;
			return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
		} else if (y < 1986) {
			t = y - 1975;
			return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
		} else if (y < 2005) {
			t = y - 2000;
			return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * t * t * t * t
					+ 0.00002373599 * t * t * t * t * t;
		} else if (y < 2050) {
			t = y - 2000;
			return 62.92 + 0.32217 * t + 0.005589 * t * t;
		}
		t = (y - 1820) / 100;
		return -20 + 32 * t * t - 0.5628 * (2150 - y);
	}

	private static double rad(double deg) {
		// Reducing to one turn first keeps the argument of sin small, even with k times 390
		// degrees.
		return deg % 360 * Math.PI / 180;
	}

	/** Julian Day Number of a Gregorian date. */
	static int julianDayNumber(int y, int m, int d) {
		// Months are counted from March, so January and February count as months 10 and 11 of the
		// previous year. 2000-01-01 gives 2451545.
		int a = (14 - m) / 12;
		int yy = y + 4800 - a;
		int mm = m + 12 * a - 3;
		return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
	}
}
