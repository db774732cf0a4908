/*
 * Provides static helpers for a mortgage calculator. Piecewise mappings convert integer slider
 * positions to prices, percentages, rates and amounts, each paired with an inverse and a check
 * that a value falls on a given position. A monthly payment adds an amortized loan payment,
 * property tax, insurance, association dues and optional mortgage insurance. User defaults for
 * down payment, interest rate and loan term are kept in the "APP_PREFS" preferences, and a
 * listing's extra fields supply its tax rate, dues and purchase flag.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevex.search.IHomeAnnotation;

import java.text.DecimalFormat;

public final class MortgageUtils {

    /**
     * Rounds to whole dollars with grouping; for example, 1234.6 gives "$1,235".
     */
    public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$###,##0");
    /**
     * The quoted % is literal, so values are shown as given: 5.25 gives "5.25%".
     */
    public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("##0.0##'%'");

    /**
     * Uses steps of 2,000 up to 100,000 at 50, then 5,000 up to 600,000 at 150, then 10,000 up to
     * 1,000,000 at 190, then 50,000. For example, 120 gives 450,000 and 210 gives 2,000,000.
     */
    public static int sliderToPrice(int sliderValue) {
        if (sliderValue < 51) {
            return sliderValue * 2000;
        }

        if (sliderValue < 151) {
            return 100000 + (sliderValue-50) * 5000;
        }

        if (sliderValue < 191) {
            return 600000 + (sliderValue-150) * 10000;
        }

        return 1000000 + (sliderValue - 190) * 50000;
    }

    /**
     * The inverse floors to the band's step and caps at 210: 452,000 gives 50 + 352,000/5,000 =
     * 120.
     */
    public static int priceToSlider(int price) {
        if (price < 0) price = 0;

        if (price <= 100000) {
            return price / 2000;
        }

        if (price <= 600000) {
            return 50 + (price-100000) / 5000;
        }

        if (price <= 1000000) {
            return 150 + (price-600000) / 10000;
        }

        return Math.min(210, 190 + (price-1000000) / 50000);
    }

    public static boolean isPriceAtSlider(int price, int sliderValue) {
        return sliderValue == priceToSlider(price);
    }

    /**
     * Half-percent steps up to 20% at 40, then whole percents: 70 gives 50%.
     */
    public static double sliderToPercent(int sliderValue) {
        return sliderValue < 41 ? sliderValue * 0.5 : 20 + sliderValue-40;
    }

    /**
     * Rounds to the nearest position, capped at 70: 7.3% gives 15 and 25.4% gives 45.
     */
    public static int percentToSlider(double percent) {
        if (percent < 0) percent = 0;

        if (percent <= 20) {
            return (int)Math.round(percent * 2);
        }

        return (int)Math.min(70, Math.round(40+(percent-20)));
    }

    public static boolean isPercentAtSlider(double percent, int sliderValue) {
        return sliderValue == percentToSlider(percent);
    }

    /**
     * Eighth-of-a-percent steps: 34 gives 4.25.
     */
    public static double sliderToRatePercent(int sliderValue) {
        return sliderValue * 0.125;
    }

    /**
     * Inverse of the 0.125 step above, capped at 80, with negatives read as 0. For example, 4.25
     * gives 34.
     */
    public static int taxRateToSlider(double rate) {
        return (int)Math.min(80, Math.round((rate < 0 ? 0 : rate) / 0.125));
    }

    public static boolean isTaxRateAtSlider(double rate, int sliderValue) {
        return sliderValue == taxRateToSlider(rate);
    }

    public static double sliderToFeeRate(int sliderValue) {
        return sliderValue * 0.05;
    }

    /**
     * Inverse of the 0.05 step, capped at 100: 0.35 gives 7.
     */
    public static int feeRateToSlider(double rate) {
        return (int)Math.min(100, Math.round((rate < 0 ? 0 : rate) / 0.05));
    }

    public static boolean isFeeRateAtSlider(double rate, int sliderValue) {
        return sliderValue == feeRateToSlider(rate);
    }

    public static double sliderToTaxRate(int sliderValue) {
        return sliderValue * 0.05;
    }

    /**
     * Uses the same 0.05 step capped at 40, so 1.2 gives 24.
     */
    public static int ratePercentToSlider(double ratePercent) {
        return (int)Math.min(40, Math.round((ratePercent < 0 ? 0 : ratePercent) / 0.05));
    }

    public static boolean isRatePercentAtSlider(double ratePercent, int sliderValue) {
        return sliderValue == ratePercentToSlider(ratePercent);
    }

    /**
     * Uses steps of 25 up to 1,000 at 40, then 100 up to 2,000 at 50, then 500. For example, 66
     * gives 10,000.
     */
    public static int sliderToAmount(int sliderValue) {
        if (sliderValue < 41) {
            return sliderValue * 25;
        }

        if (sliderValue < 51) {
            return 1000 + (sliderValue-40) * 100;
        }

        return 2000 + (sliderValue-50) * 500;
    }

    /**
     * Floors within each band and caps at 66: 1,550 gives 40 + 550/100 = 45.
     */
    public static int amountToSlider(int amount) {
        if (amount < 0) amount = 0;

        if (amount <= 1000) {
            return amount / 25;
        }

        if (amount <= 2000) {
            return 40 + (amount-1000) / 100;
        }

        return Math.min(66, 50 + (amount-2000) / 500);
    }

    public static boolean isAmountAtSlider(int amount, int sliderValue) {
        return sliderValue == amountToSlider(amount);
    }

    /**
     * Calculates an estimated private mortgage insurance cost per month.
     * @param price Property price in dollars.
     * @param percentDown down payment percentage (0-100).
     * @param term loan term in years.
     * @return monthly insurance cost or 0 if the down payment percentage is at least 20.
     */
    public static double monthlyMortgageInsurance(double price, double percentDown, int term) {
        double ltv = loanToValue(price, percentDown);

        // The small tolerance keeps exactly 20% down free of insurance, since its ratio may come
        // out a hair above 0.8 in floating point.
        if (ltv < 0.8+0.000001) {
            return 0; // no pmi for 20+ percent down payments
        }

        double rate = 0;
        // Terms longer than 25 years use the higher rate table.
        if (toMonths(term) > 300) {
            if (ltv <= 0.85) {
                rate = 0.0035;
            }
            else if (ltv <= 0.9) {
                rate = 0.0054;
            }
            else if (ltv <= 0.95) {
                rate = 0.0072;
            }
            else if (ltv <= 0.97) {
                rate = 0.0115;
            }
            else {
                rate = 0.0115;
            }
        }
        else {
            if (ltv <= 0.85) {
                rate = 0.003;
            }
            else if (ltv <= 0.9) {
                rate = 0.0049;
            }
            else if (ltv <= 0.95) {
                rate = 0.0067;
            }
            else if (ltv <= 0.97) {
                rate = 0.011;
            }
            else {
                rate = 0.011;
            }
        }

        // The rate is a yearly fraction of the principal. For example, 200,000 with 10% down over
        // 30 years gives a ratio of 0.9, a rate of 0.0054 and 0.0054 × 180,000 / 12 = 81 a month.
        return rate * (loanPrincipal(price, percentDown) / 12);
    }

    public static double monthlyPayment(double price, double percentDown, double interestRate,
                                        int term, double taxRate, double insuranceRate, int assocMonthly,
                                        boolean addPmi) {
        double principal = loanPrincipal(price, percentDown);
        // Interest, tax and insurance rates are yearly percents, so dividing by 1200 gives a
        // monthly fraction.
        double monthlyRate = interestRate/1200;
        // A term of 0 makes months 0, so either branch divides by zero and yields infinity or NaN.
        int months = toMonths(term);
        double payment;

        if (monthlyRate != 0) {
            // The formula below:
            // M = P * r * (1 + r)^n / [(1 + r)^n - 1]
            // M is the monthly payment, P is the principal (amount borrowed),
            // r is the monthly interest rate, and n is the number of months.
            payment = principal * monthlyRate
                    * Math.pow(1 + monthlyRate, months)
                    / (Math.pow(1 + monthlyRate, months) - 1);
        }
        else {
            payment = principal / months;
        }

        double pmi = monthlyMortgageInsurance(price, percentDown, term);

        // Example: a 1.2% tax rate on 200,000 adds 200,000 × 1.2 / 1200 = 200 a month. Mortgage
        // insurance is computed either way but added only when addPmi is set.
        return payment + (taxRate * price/1200) + (insuranceRate * price/1200)
                + assocMonthly + (addPmi ? pmi : 0);
    }

    public static String formattedMonthlyPayment(double price, double percentDown, double interestRate,
                                                 int term, double taxRate, double insuranceRate, int assocMonthly,
                                                 boolean addPmi) {
        return CURRENCY_FORMAT.format(monthlyPayment(price, percentDown, interestRate, term,
                taxRate, insuranceRate, assocMonthly, addPmi));
    }

    public static void setDownPayment(Context context, float downPayment) {
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("downPayment", downPayment);
        editor.commit();
    }

    /**
     * Defaults are 20% down, 4.0% interest and 30 years. Values are stored as floats and widened
     * on read.
     */
    public static double getDownPayment(Context context) {
        SharedPreferences settings = getPrefs(context);
        return settings.getFloat("downPayment", 20);
    }

    public static void setInterestRate(Context context, float rate) {
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("interestRate", rate);
        editor.commit();
    }

    public static double getInterestRate(Context context) {
        SharedPreferences settings = getPrefs(context);
        return settings.getFloat("interestRate", 4.0f);
    }

    public static void setLoanTerm(Context context, int years) {
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("loanTerm", years);
        editor.commit();
    }

    public static int getLoanTerm(Context context) {
        SharedPreferences settings = getPrefs(context);
        return settings.getInt("loanTerm", 30);
    }

    public static double getPropertyTaxRate(IHomeAnnotation home) {
        // Gives the yearly tax as a percent of the list price, matching monthlyPayment's taxRate:
        // 3,000 on 250,000 gives 1.2.
        return home.hasExtraDoubleField("PropertyTaxPerYear")
                ? home.getExtraDoubleField("PropertyTaxPerYear") / home.getListingPrice() * 100
                : 0;
    }

    public static int getAssociationDues(IHomeAnnotation home) {
        // Rounded to whole dollars; 0 when the field is absent.
        return home.hasExtraDoubleField("AssociationDuesPerMonth")
                ? (int)Math.round(home.getExtraDoubleField("AssociationDuesPerMonth"))
                : 0;
    }

    public static boolean isAvailableForPurchase(IHomeAnnotation home) {
        return home.hasExtraBooleanField("AvailableForPurchase")
                ? home.getExtraBooleanField("AvailableForPurchase") : false;
    }

    /**
     * Returns the initial loan principal.
     */
    private static double loanPrincipal(double price, double percentDown) {
        return price - (percentDown/100*price);
    }

    /**
     * Returns the loan amount to home value ratio.
     * @param price The price of the home.
     * @param percentDown The down payment as a percentage.
     */
    private static double loanToValue(double price, double percentDown) {
        return (price-(percentDown/100*price)) / price;
    }

    /**
     * Converts the number of years to months.
     */
    private static int toMonths(int years) {
        return years * 12;
    }

    /**
     * This is the same preferences file that MlsManager uses for the current MLS id.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("APP_PREFS", 0);
    }

    public static interface MortgageCalculatorListener {
        public void onMortgageCalculatorClicked(IHomeAnnotation home);
    }

}
