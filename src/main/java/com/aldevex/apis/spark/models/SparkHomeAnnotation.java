/*
 * Maps a Spark listing answer onto a model whose listing data sit in a nested StandardFields
 * object, and formats the list price for display.
 */
package com.aldevex.apis.spark.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A Spark listing. Spark puts the listing's fields under StandardFields.
 */
public class SparkHomeAnnotation extends ResourceEntity {
    @JsonProperty("StandardFields")
    private StandardFields standardFields;

    public SparkHomeAnnotation() {
    }

    public StandardFields getStandardFields() {
        return standardFields;
    }

    public static class StandardFields extends Base {
        /**
         * Boxed so that a listing without a price stays null instead of reading as 0.
         */
        @JsonProperty("ListPrice")
        private Double listPrice;

        @JsonProperty("PublicRemarks")
        private String publicRemarks;

        /**
         * The list price in whole dollars, for example 350000 gives "$350,000". A listing without
         * a price gives "".
         */
        public String getDisplayListPrice() {
            if (listPrice == null) {
                return "";
            }
            // A new US currency formatter with fractions dropped. NumberFormat rounds half-even,
            // so 350000.6 becomes $350,001 and 350000.5 becomes $350,000.
            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
            formatter.setMaximumFractionDigits(0);
            return formatter.format(listPrice);
        }

        public String getPublicRemarks() {
            return publicRemarks;
        }
    }
}
