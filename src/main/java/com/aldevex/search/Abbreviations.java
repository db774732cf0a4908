/*
 * Maps each US state, plus the District of Columbia as COLUMBIA, to a two-letter postal code and a
 * fixed number. The State constants carry both values through the constructor. getNumber exposes
 * the number through IndexedNumberProvider, and toString and getShortCode both return the code.
 */
package com.aldevex.search;

import com.aldevex.util.IndexedNumberProvider;

public interface Abbreviations {
    /**
     * US State abbreviations and ordering.
     */
	public enum State implements IndexedNumberProvider {
        /**
         * Numbers run from 0 for the first constant to 50 for the last, matching declaration
         * order. getNumber returns this stored value rather than ordinal(), so inserting or
         * reordering constants leaves the numbers unchanged unless they are edited too.
         */
        ALABAMA         ("AL",  0),
        ALASKA          ("AK",  1),
        ARIZONA         ("AZ",  2),
        ARKANSAS        ("AR",  3),
        CALIFORNIA      ("CA",  4),
        COLORADO        ("CO",  5),
        CONNECTICUT     ("CT",  6),
        DELAWARE        ("DE",  7),
        COLUMBIA        ("DC",  8),
        FLORIDA         ("FL",  9),
        GEORGIA         ("GA",  10),
        HAWAII          ("HI",  11),
        IDAHO           ("ID",  12),
        ILLINOS         ("IL",  13),
        INDIANA         ("IN",  14),
        IOWA            ("IA",  15),
        KANSAS          ("KS",  16),
        KENTUCKY        ("KY",  17),
        LOUISIANA       ("LA",  18),
        MAINE           ("ME",  19),
        MARYLAND        ("MD",  20),
        MASSACHUSETTS   ("MA",  21),
        MICHIGAN        ("MI",  22),
        MINNESOTA       ("MN",  23),
        MISSISSIPPI     ("MS",  24),
        MISSOURI        ("MO",  25),
        MONTANA         ("MT",  26),
        NEBRASKA        ("NE",  27),
        NEVADA          ("NV",  28),
        NEW_HAMPSHIRE   ("NH",  29),
        NEW_JERSEY      ("NJ",  30),
        NEW_MEXICO      ("NM",  31),
        NEW_YORK        ("NY",  32),
        NORTH_CAROLINA  ("NC",  33),
        NORTH_DAKOTA    ("ND",  34),
        OHIO            ("OH",  35),
        OKLAHOMA        ("OK",  36),
        OREGON          ("OR",  37),
        PENNSYLVANIA    ("PA",  38),
        RHODE_ISLAND    ("RI",  39),
        SOUTH_CAROLINA  ("SC",  40),
        SOUTH_DAKOTA    ("SD",  41),
        TENNESSE        ("TN",  42),
        TEXAS           ("TX",  43),
        UTAH            ("UT",  44),
        VERMONT         ("VT",  45),
        VIRGINIA        ("VA",  46),
        WASHINGTON      ("WA",  47),
        WEST_VIRGINA    ("WV",  48),
        WISCONSIN       ("WI",  49),
        WYOMING         ("WY",  50);

        /**
         * Two-letter postal code, returned by both getShortCode and toString.
         */
        private final String _code;
        private final int    _number;

        private State(final String code, final int number) {
            _code = code;
            _number = number;
        }

        public final String getShortCode() {
            return _code;
        }

        /**
         * Returns the constant's identifier, for example "NEW_HAMPSHIRE", not a display name with
         * spaces.
         */
        public final String getFullName() {
            return name();
        }

        /**
         * Returns the code, so concatenation and logging show "NY" rather than NEW_YORK.
         * Enum.valueOf still needs the constant name, not this string.
         */
        @Override
        public final String toString() {
            return _code;
        }

        @Override
        public final int getNumber() {
            return _number;
        }
    }
}
