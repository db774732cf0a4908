/*
 * Extends the home search options with three fixed lookup tables: selling terms, terms of sale and
 * special circumstances. Each constant carries a short code, a display name and a number, and
 * exposes the number through the NumberProvider interface.
 */
package com.aldevex.apis.fusion;

import com.aldevex.search.HomeOptions;
import com.aldevex.util.NumberProvider;

public class FusionOptions<T> extends HomeOptions {
	/**
	 * In every constant shown, the short code matches the constant's own name and the number
	 * matches its declaration position, counting from 0.
	 */
	public static enum SellingTerms implements NumberProvider {
		ALLCS("ALLCS", "Cash - AllCash", 0),
		SLRCN("SLRCN", "Conv SLR 2nd", 1),
		CONVT("CONVT", "Conventional", 2),
		EXCHN("EXCHN", "Exchange/031", 3),
		FAMHM("FAMHM", "FamHomeAdmn", 4),
		FORCL("FORCL", "Foreclosure", 5),
		LNDCN("LNDCN", "Land Contract", 6),
		OW1ST("OW1ST", "Own Fin 1st", 7),
		OW2ND("OW2ND", "Own Fin 2nd", 8),
		OWNFN("OWNFN", "Own Finance", 9),
		REFIN("REFIN", "Refinance", 10),
		TRADE("TRADE", "Trade", 11),
		VETAD("VETAD", "Vet Admin", 12);

		private final String _code;
		private final String _fullName;
		/**
		 * Numbers run without gaps from 0 to 12, so inserting or reordering constants means
		 * renumbering the ones after them to keep the two orders matching.
		 */
		private final int _number;

		private SellingTerms(String code, String fullName, int number) {
			_code = code;
			_fullName = fullName;
			_number = number;
		}

		/**
		 * Returns the five-letter code, for example "FORCL" for FORCL, which is the same as
		 * name().
		 */
		public final String getShortCode() {
			return _code;
		}

		public final String getFullName() {
			return _fullName;
		}

		@Override
		public final int getNumber() {
			return _number;
		}

		/**
		 * Returns the display name rather than the code, so concatenation or toString-based UI
		 * lists show "Foreclosure", not "FORCL".
		 */
		@Override
		public final String toString() {
			return _fullName;
		}
	}

	/**
	 * The same layout as SellingTerms, numbered 0 to 10; codes may be shorter than five letters,
	 * as in VA and FHA.
	 */
	public static enum TermsOfSale implements NumberProvider {
		OWNER("OWNER", "Owner Financing", 0),
		OWNR2("OWNR2", "Owner Second", 1),
		USDA("USDA", "USDA", 2),
		VA("VA", "VA", 3),
		ASSUM("ASSUM", "Assume Loan", 4),
		CASH("CASH", "Cash", 5),
		CONVN("CONVN", "Conventional", 6),
		RMRKS("RMRKS", "See Remarks", 7),
		FHA("FHA", "FHA", 8),
		LSOPT("LSOPT", "Lease/Option", 9),
		LSPUR("LSPUR", "Lease Purchase", 10);

		private final String _code;
		private final String _fullName;
		private final int _number;

		private TermsOfSale(String code, String fullName, int number) {
			_code = code;
			_fullName = fullName;
			_number = number;
		}

		public final String getShortCode() {
			return _code;
		}

		public final String getFullName() {
			return _fullName;
		}

		@Override
		public final int getNumber() {
			return _number;
		}

		@Override
		public final String toString() {
			return _fullName;
		}
	}

	/**
	 * Numbered 0 to 9; NOSC is the one constant meaning that no special circumstance applies.
	 */
	public static enum SpecialCircumstances implements NumberProvider {
		RELOC("RELOC", "3rd Party Relocation Inventory", 0),
		AUCTN("AUCTN", "Auction", 1),
		BNKTY("BNKTY", "Bankruptcy", 2),
		COMOF("COMOF", "Competing Offers", 3),
		FAMIL("FAMIL", "Sold to Family Member", 4),
		FORER("FORER", "Property was in Foreclosure", 5),
		LSEOP("LSEOP", "Lease/Option to Purchase", 6),
		NOSC("NOSC", "No Special Circumstances", 7),
		REOOP("REOOP", "REO/Lender Owned", 8),
		SSALE("SSALE", "Short Sale", 9);

		private final String _code;
		private final String _fullName;
		private final int _number;

		private SpecialCircumstances(String code, String fullName, int number) {
			_code = code;
			_fullName = fullName;
			_number = number;
		}

		public final String getShortCode() {
			return _code;
		}

		public final String getFullName() {
			return _fullName;
		}

		@Override
		public final int getNumber() {
			return _number;
		}

		@Override
		public final String toString() {
			return _fullName;
		}
	}
}
