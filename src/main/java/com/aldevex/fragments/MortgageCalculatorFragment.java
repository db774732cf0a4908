/*
 * Runs an interactive mortgage calculator screen: the fragment keeps every loan input as a field,
 * ties each one to a slider and an editable text field, and recomputes the monthly breakdown when
 * an input changes. createContentView loads the inputs from saved state, or from the arguments
 * bundle and stored preferences through MortgageUtils, and wires the scroll and over-scroll
 * callbacks. onStart then binds the controls and runs the first refresh once layout has happened.
 * refreshValues is the shared sink: it derives the monthly parts, pushes them to the graph and to
 * two copies of the details view, and resyncs the input texts. Scroll callbacks stretch and scale
 * the graph, and swap in a pinned copy of the details once the graph scrolls out of view.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.MortgageUtils;
import com.aldevex.widgets.MortgageCalculatorDetailsView;
import com.aldevex.widgets.MortgageCalculatorEditText;
import com.aldevex.widgets.MortgageCalculatorEditText.EntryType;
import com.aldevex.widgets.MortgageCalculatorGraphView;
import com.aldevex.widgets.MortgageCalculatorScrollView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MortgageCalculatorFragment extends BaseDialogFragment implements ViewTreeObserver.OnScrollChangedListener {

    private static final String TAG = MortgageCalculatorFragment.class.getSimpleName();

    /**
     * Property price (dollars).
     */
    private int propertyPrice;
    /**
     * Down payment (percents).
     */
    private double downPayment;
    /**
     * Interest rate (percents).
     */
    private double interestRate;
    /**
     * Loan term (years).
     */
    private int loanTerm;
    /**
     * Property taxes rate (percents).
     */
    private double propertyTaxes;
    /**
     * Home owner`s insurance rate (percents).
     */
    private double homeOwnersInsurance;
    /**
     * HOA dues (dollars).
     */
    private int hoaDues;
    /**
     * Down payment in percents or dollars.
     */
    private EntryType downPaymentType;
    /**
     * Property taxes in percents or dollars.
     */
    private EntryType propertyTaxesType;
    /**
     * Home owner`s insurance in percents or dollars.
     */
    private EntryType homeOwnersInsuranceType;
    /**
     * Mls number.
     */
    private String mlsNumber;

    private MortgageCalculatorScrollView scroller;
    private MortgageCalculatorGraphView graphView;
    /**
     * Copy of the breakdown that scrolls with the content; onScrollChanged hides it after the
     * pinned copy below takes its place.
     */
    private MortgageCalculatorDetailsView detailsScroller;
    /**
     * Pinned copy of the breakdown, shown only while the scroll offset is past the graph's height;
     * refreshValues writes the same numbers to both copies.
     */
    private MortgageCalculatorDetailsView detailsStatic;
    private TextView monthlyPaymentView;
    private TextView mortgageInsuranceView;
    private TextView downPaymentLabel;
    private MortgageCalculatorEditText downPaymentInput;
    private TextView loanTermView;
    private MortgageCalculatorEditText homeOwnersInsuranceInput;
    private MortgageCalculatorEditText propertyTaxesInput;
    private View propertyTaxesPeriod;
    private View homeOwnersInsurancePeriod;
    private CompoundButton mortgageInsuranceApplied;
    private View advancedOptions;
    private View typeSwitch;
    private Button switchDollarsButton;
    private Button switchPercentageButton;
    /**
     * Layout listeners added by showTypeSwitch while the type switch is shown, kept here so the
     * hide branch can unregister each one.
     */
    private List<ViewTreeObserver.OnGlobalLayoutListener> globalLayoutListeners = new ArrayList<ViewTreeObserver.OnGlobalLayoutListener>();

    /**
     * Top of the scrolling details in pixels, captured after the first layout; zero means not yet
     * known, and applyGraphScroll then falls back to the graph's height.
     */
    private float detailsTop = 0;
    /**
     * Flipped only in the expand and collapse animation end callbacks, not on the button click.
     */
    private boolean advancedOpen = false;
    /**
     * True for the 300 ms of an expand or collapse; focus handlers skip the type switch while it
     * is set.
     */
    private boolean advancedAnimating = false;
    /**
     * Set between onOverScroll and onRelease so updateGraphPosition does not overwrite the stretch
     * applied by the over-scroll callback.
     */
    private boolean overScrolling = false;

    public MortgageCalculatorFragment() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding needs the fields already loaded by createContentView, so it runs here and is
        // repeated on every start with the current values.
        initControls(getView());

        // The first refresh waits for the graph to be laid out and have a size; the listener
        // removes itself, so it runs once per onStart and passes true for scrollToEnd.
        graphView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshValues(true);
                // removeOnGlobalLayoutListener exists from API 16; older platforms only have the
                // deprecated removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    graphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    graphView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Every start treats the advanced options as closed, so the next click on the advanced
        // button expands them.
        advancedOpen = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // alignLabels only registers one-shot layout listeners; the label checks run after the
        // next layout pass.
        alignLabels();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state takes precedence over arguments; every key read here is written in
        // onSaveInstanceState, so the enum names are present for valueOf.
        if (savedInstanceState != null) {
            propertyPrice = savedInstanceState.getInt("propertyPrice");
            downPayment = savedInstanceState.getDouble("downPayment");
            interestRate = savedInstanceState.getDouble("interestRate");
            loanTerm = savedInstanceState.getInt("loanTerm");
            propertyTaxes = savedInstanceState.getDouble("propertyTaxes");
            homeOwnersInsurance = savedInstanceState.getDouble("homeOwnersInsurance");
            hoaDues = savedInstanceState.getInt("hoaDues");
            downPaymentType = EntryType.valueOf(savedInstanceState.getString("downPaymentType"));
            propertyTaxesType = EntryType.valueOf(savedInstanceState.getString("propertyTaxesType"));
            homeOwnersInsuranceType = EntryType.valueOf(savedInstanceState.getString("homeOwnersInsuranceType"));
            mlsNumber = savedInstanceState.getString("mlsNumber");
        } else {
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }

            String mlsNumber = arguments.getString("mlsNumber");
            if (mlsNumber == null) {
                mlsNumber = "";
            }

            // Defaults load only when the MLS number differs from the one already held. On a first
            // call the field is null, so even an absent number loads defaults; calling again with
            // the same number keeps the current edited values.
            if (!mlsNumber.equals(this.mlsNumber)) {
                // Price, taxes and insurance come from the arguments (defaults 250,000 dollars,
                // 1.15% and 0.35% of the price), while down payment, rate and term come from
                // values MortgageUtils stores per activity.
                propertyPrice = arguments.getInt("propertyPrice", 250000);

                downPayment = MortgageUtils.getDownPayment(getActivity());
                interestRate = MortgageUtils.getInterestRate(getActivity());
                loanTerm = MortgageUtils.getLoanTerm(getActivity());
                propertyTaxes = arguments.getDouble("propertyTaxes", 1.15);
                homeOwnersInsurance = arguments.getDouble("homeOwnersInsurance", 0.35);

                hoaDues = arguments.getInt("hoaDues", 0);

                // Each fresh load resets the entry modes: down payment is typed in percent, taxes
                // and insurance in dollars.
                downPaymentType = EntryType.Percentage;
                propertyTaxesType = EntryType.Currency;
                homeOwnersInsuranceType = EntryType.Currency;

                this.mlsNumber = mlsNumber;
            }
        }

        View view = inflater.inflate(R.layout.fragment_mortgage_calculator, container, false);

        // Resting graph height; maxGraphHeight is the ceiling the graph may stretch to while the
        // user over-scrolls.
        final float graphHeight = getResources().getDimension(R.dimen.mortgage_calculator_graph_height);
        final float maxGraphHeight = getResources().getDimension(R.dimen.mortgage_calculator_max_graph_height);

        scroller = (MortgageCalculatorScrollView) view.findViewById(R.id.scroller);
        scroller.setOverScrollListener(new MortgageCalculatorScrollView.OverScrollListener() {
            @Override
            public void onOverScroll(float fraction) {
                // The over-scroll fraction is turned into extra graph height. With graphHeight
                // 200, maxGraphHeight 400 and fraction 0.5, extraHeight is 100 and the graph
                // becomes 300 tall. The negative scroll passed on then yields a scale above 1:
                // with detailsTop 200, the ratio is 1 - (-100 / 200) = 1.5.
                overScrolling = true;
                float extraHeightRatio = fraction;
                float extraHeight = extraHeightRatio * (maxGraphHeight - graphHeight);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) graphView.getLayoutParams();
                params.height = (int) (graphHeight + extraHeight);
                graphView.setLayoutParams(params);
                applyGraphScroll((int) -extraHeight, false);
            }

            @Override
            public void onRelease() {
                // On release the graph snaps back to its resting height. The scroll position is
                // moved by the same difference to offset the content jump: a height of 300 against
                // 200 scrolls by -100.
                overScrolling = false;
                if (graphView.getHeight() > graphHeight) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) graphView.getLayoutParams();
                    int scrollBy = (int) (graphHeight - params.height);
                    params.height = (int) graphHeight;
                    graphView.setLayoutParams(params);
                    scroller.scrollBy(0, scrollBy);
                }
                // scrollToEnd is true here, so applyGraphScroll ignores any leftover stretch when
                // it computes the scale.
                updateGraphPosition(true);
            }

            @Override
            public void onScrollUp() {
                // Both directions apply the raw scroll offset directly, without the overScrolling
                // check that updateGraphPosition performs.
                applyGraphScroll(scroller.getScrollY(), false);
            }

            @Override
            public void onScrollDown() {
                applyGraphScroll(scroller.getScrollY(), false);
            }
        });
        // The fragment's own onScrollChanged handles the swap between the scrolling and pinned
        // details.
        scroller.getViewTreeObserver().addOnScrollChangedListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The platform over-scroll effect is switched off where the API exists (API 9 and up);
            // the listener above does the stretching itself.
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        detailsStatic = (MortgageCalculatorDetailsView) view.findViewById(R.id.mc_details_static);
        detailsScroller = (MortgageCalculatorDetailsView) view.findViewById(R.id.mc_details_scroller);
        // After the first layout the scroll is reset to the top, and the details' top edge is
        // captured as the reference distance for graph scaling; the listener then removes itself.
        detailsScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scroller.scrollTo(0, 0);
                detailsTop = detailsScroller.getTop();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    detailsScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    detailsScroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The listeners above read graphView when they fire, not when they are created, so
        // assigning it here is enough as long as none of them fires before this point.
        graphView = (MortgageCalculatorGraphView) view.findViewById(R.id.graph_view);
        monthlyPaymentView = (TextView) view.findViewById(R.id.monthly_payment);
        mortgageInsuranceView = (TextView) view.findViewById(R.id.mortgage_insurance);
        mortgageInsuranceApplied = (CompoundButton) view.findViewById(R.id.mortgage_insurance_applied);
        mortgageInsuranceApplied.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling mortgage insurance changes the total, so the whole breakdown is
                // recomputed without the scroll-to-end flag.
                refreshValues(false);
            }
        });

        advancedOptions = view.findViewById(R.id.advanced_options);
        final Button advancedButton = (Button) view.findViewById(R.id.btn_advanced_options);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label names the mode the next click will switch to. advancedOpen
                // changes only when an animation ends, so a click during an animation takes the
                // same branch again.
                if (advancedOpen) {
                    advancedButton.setText(getString(R.string.advanced_options));
                    collapseAdvancedOptions();
                } else {
                    advancedButton.setText(getString(R.string.simple));
                    expandAdvancedOptions();
                }
            }
        });

        downPaymentLabel = (TextView) view.findViewById(R.id.down_payment_one);
        downPaymentInput = (MortgageCalculatorEditText) view.findViewById(R.id.down_payment_two);
        loanTermView = (TextView) view.findViewById(R.id.loan_term);
        propertyTaxesInput = (MortgageCalculatorEditText) view.findViewById(R.id.property_taxes);
        homeOwnersInsuranceInput = (MortgageCalculatorEditText) view.findViewById(R.id.home_owners_insurance);
        propertyTaxesPeriod = view.findViewById(R.id.property_taxes_period);
        homeOwnersInsurancePeriod = view.findViewById(R.id.home_owners_insurance_period);
        typeSwitch = view.findViewById(R.id.type_switch);
        switchDollarsButton = (Button) view.findViewById(R.id.switch_dollars);
        switchPercentageButton = (Button) view.findViewById(R.id.switch_percentage);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in createContentView; the enum types are stored by name
        // and restored with valueOf.
        super.onSaveInstanceState(outState);

        outState.putInt("propertyPrice", propertyPrice);
        outState.putDouble("downPayment", downPayment);
        outState.putDouble("interestRate", interestRate);
        outState.putInt("loanTerm", loanTerm);
        outState.putDouble("propertyTaxes", propertyTaxes);
        outState.putDouble("homeOwnersInsurance", homeOwnersInsurance);
        outState.putInt("hoaDues", hoaDues);
        outState.putString("downPaymentType", downPaymentType.name());
        outState.putString("propertyTaxesType", propertyTaxesType.name());
        outState.putString("homeOwnersInsuranceType", homeOwnersInsuranceType.name());
        outState.putString("mlsNumber", mlsNumber);
    }

    @Override
    public void onScrollChanged() {
        // Once the scroll offset passes the graph's height, the pinned details are shown without
        // their top border. The scrolling copy is hidden 100 ms later, and only if the offset is
        // still past the graph, so a quick scroll back leaves it visible.
        if (scroller.getScrollY() > graphView.getHeight()) {
            detailsStatic.setVisibility(View.VISIBLE);
            detailsStatic.hideTopBorder();

            // Hide the scrolling details shortly after the static copy is shown
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scroller.getScrollY() > graphView.getHeight()) {
                        detailsScroller.setVisibility(View.INVISIBLE);
                    }
                }
            }, 100);
        } else {
            // Scrolled back over the graph: the pinned copy is removed from layout and the
            // scrolling copy restored.
            detailsStatic.setVisibility(View.GONE);
            detailsStatic.showTopBorder();
            detailsScroller.setVisibility(View.VISIBLE);
        }

        // Graph scaling follows every scroll change unless an over-scroll is in progress.
        updateGraphPosition(false);
    }

    /**
     * @return true if the mortgage calculator type switch was visible and got hidden, otherwise false
     */
    public boolean hideTypeSwitchIfVisible() {
        // Only changes visibility; unlike showTypeSwitch(false), it leaves the registered layout
        // listeners and the soft-input mode as they are.
        boolean handled = false;

        if (typeSwitch.getVisibility() == View.VISIBLE) {
            typeSwitch.setVisibility(View.GONE);
            handled = true;
        }

        return handled;
    }

    /**
     * Skipped while over-scrolling, because onOverScroll sets the graph's scale itself from the
     * stretch amount.
     */
    private void updateGraphPosition(boolean scrollToEnd) {
        if (!overScrolling) {
            applyGraphScroll(scroller.getScrollY(), scrollToEnd);
        }
    }

    /**
     * Turns a scroll offset into a graph scale: ratio = 1 - (extraHeight + scrollY) / detailsTop.
     * With detailsTop 400 and scrollY 100, the ratio is 0.75. While the graph is taller than
     * detailsTop (stretched) and not scrolling to the end, extraHeight is negative and cancels the
     * extra: graph 500 and scrollY 0 give 1 - (-100 / 400) = 1.25.
     */
    private void applyGraphScroll(int scrollY, boolean scrollToEnd) {
        if (detailsTop == 0) {
            detailsTop = graphView.getHeight();
        }

        int extraHeight = 0;
        if (graphView.getHeight() > detailsTop && scrollY >= 0) {
            if (!scrollToEnd) {
                extraHeight = (int) (detailsTop - graphView.getHeight());
            }
        }

        float scaleRatio = 1.0f - ((extraHeight + scrollY) / detailsTop);
        // 0.3 is the smallest scale GraphScaleAnimation will apply, however far the content
        // scrolls.
        GraphScaleAnimation animation = new GraphScaleAnimation(scaleRatio, graphView.getWidth(), 0.3f);
        // A zero-length animation with fillAfter applies the matrix at once and keeps it after it
        // ends; each call starts a new one that replaces the last.
        animation.setDuration(0);
        animation.setFillAfter(true);
        graphView.startAnimation(animation);
    }

    /**
     * Property price is bound first, and the later binders hand propertyPrice to their inputs for
     * their dollar limits. bindDownPayment sets the insurance checkbox before any refresh reads
     * it.
     */
    private void initControls(View view) {
        bindPropertyPrice(view);
        bindDownPayment(view);
        bindInterestRate(view);
        bindLoanTerm();
        bindPropertyTaxes(view);
        bindHomeOwnersInsurance(view);
        bindHoaDues(view);
    }

    private void bindPropertyPrice(View view) {
        // Slider positions come from MortgageUtils' price mapping, and the slider's maximum is the
        // position for 2,000,000 dollars; typed prices above that are still accepted by the input.
        final int progress = MortgageUtils.priceToSlider(propertyPrice);
        final int max = MortgageUtils.priceToSlider(2000000);
        final MortgageCalculatorEditText input = (MortgageCalculatorEditText) view.findViewById(R.id.property_price);
        input.setText(MortgageUtils.CURRENCY_FORMAT.format(propertyPrice));

        SliderProgressListener listener = new SliderProgressListener() {
            @Override
            public void onSliderProgress(int progress) {
                // The exact price is kept when it already maps to this slider position. That
                // covers the initial setProgress in createSlider, where the position was derived
                // from the current price, so the price is not rounded to a slider step.
                if (!MortgageUtils.isPriceAtSlider(propertyPrice, progress)) {
                    propertyPrice = MortgageUtils.sliderToPrice(progress);
                }
                input.setText(MortgageUtils.CURRENCY_FORMAT.format(propertyPrice));
            }
        };

        final SeekBar slider = createSlider(view, R.id.slider_property_price, max, progress, listener);

        input.setEntryType(EntryType.Currency);
        input.setMinAmount(0d);
        input.setMaxAmount(Double.MAX_VALUE);
        input.setChangeListener(new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(double value, String text, int digitCount) {
                // The typed value is rounded to whole dollars. The slider is moved before the
                // field is assigned, so the typed price replaces whatever the slider callback
                // stored during setProgress.
                int _price = (int) Math.round(value);
                int _progress = MortgageUtils.priceToSlider(_price);
                slider.setProgress(_progress);
                propertyPrice = _price;
                input.setText(text);
                // The cursor is placed after the digits only when the text is that long;
                // setSelection past the text length throws.
                if (text.length() >= digitCount) {
                    input.setSelection(digitCount);
                }
                refreshValues(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                // On leaving the field, the text is rewritten from the stored price in the
                // standard currency format, discarding any partial formatting.
                if (!hasFocus) {
                    input.setText(MortgageUtils.CURRENCY_FORMAT.format(propertyPrice));
                }
            }

            @Override
            public void onDone() {
                focusRoot();
            }

            @Override
            public void onDismiss() {
                hideTypeSwitchIfVisible();
            }

        });
    }


    private void bindDownPayment(View view) {

        // A down payment below 20% pre-checks mortgage insurance; this binder never unchecks it.
        if (downPayment < 20) {
            mortgageInsuranceApplied.setChecked(true);
        }

        // Slider positions use the percent mapping, with the maximum at 50%.
        final int progress = MortgageUtils.percentToSlider(downPayment);
        final int max = MortgageUtils.percentToSlider(50);
        // The input shows the unit being typed and the label shows the other one in parentheses.
        // In Currency mode with price 250,000 and 10%, the input holds 25,000 dollars and the
        // label the percent; Percentage mode swaps them.
        switch (downPaymentType) {
            case Currency:
                downPaymentLabel.setText(String.format("(%s)", MortgageUtils.PERCENT_FORMAT.format(downPayment)));
                downPaymentInput.setText(formatPercentAmount(downPayment));
                break;
            case Percentage:
                downPaymentLabel.setText(String.format("(%s)", formatPercentAmount(downPayment)));
                downPaymentInput.setText(MortgageUtils.PERCENT_FORMAT.format(downPayment));
                break;
        }

        SliderProgressListener listener = new SliderProgressListener() {
            @Override
            public void onSliderProgress(int progress) {
                double oldDownPayment = downPayment;
                if (!MortgageUtils.isPercentAtSlider(downPayment, progress)) {
                    downPayment = MortgageUtils.sliderToPercent(progress);
                }
                // Each slider move persists the down payment as a float through MortgageUtils, so
                // fresh loads in createContentView pick it up.
                MortgageUtils.setDownPayment(getActivity(), (float) downPayment);
                switch (downPaymentType) {
                    case Currency:
                        downPaymentLabel.setText(String.format("(%s)", MortgageUtils.PERCENT_FORMAT.format(downPayment)));
                        downPaymentInput.setText(formatPercentAmount(downPayment));
                        break;
                    case Percentage:
                        downPaymentLabel.setText(String.format("(%s)", formatPercentAmount(downPayment)));
                        downPaymentInput.setText(MortgageUtils.PERCENT_FORMAT.format(downPayment));
                        break;
                }

                // Insurance is checked automatically only when the value crosses below 20% (for
                // example 25 to 15); moves within the low range, such as 15 to 12, leave the
                // user's choice. At 20% or above it is always unchecked.
                if (oldDownPayment >= 20 && downPayment < 20) {
                    mortgageInsuranceApplied.setChecked(true);
                }

                if (downPayment >= 20) {
                    mortgageInsuranceApplied.setChecked(false);
                }
            }
        };

        final SeekBar slider = createSlider(view, R.id.slider_down_payment, max, progress, listener);

        downPaymentInput.setEntryType(downPaymentType);
        downPaymentInput.setMinPercentage(0d);
        downPaymentInput.setMaxPercentage(100d);
        downPaymentInput.setPropertyPrice(propertyPrice);
        downPaymentInput.recalculateLimits();
        downPaymentInput.setChangeListener(new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(double value, String text, int digitCount) {
                // A dollar entry is stored as a percent of the price: 50,000 on a 250,000 price
                // becomes 20. A zero price gives 0, which avoids dividing by zero.
                if (downPaymentType.equals(EntryType.Currency)) {
                    if (propertyPrice > 0) {
                        value = (value / ((double) propertyPrice)) * 100d;
                    } else {
                        value = 0d;
                    }
                }

                // As with price, the slider is moved before downPayment is assigned, so the typed
                // value wins over the slider callback.
                int _progress = MortgageUtils.percentToSlider(value);
                slider.setProgress(_progress);
                downPayment = value;

                MortgageUtils.setDownPayment(getActivity(), (float) downPayment);

                downPaymentInput.setText(text);
                if (text.length() >= digitCount) {
                    downPaymentInput.setSelection(digitCount);
                }

                switch (downPaymentType) {
                    case Currency:
                        downPaymentLabel.setText(String.format("(%s)", MortgageUtils.PERCENT_FORMAT.format(downPayment)));
                        break;
                    case Percentage:
                        downPaymentLabel.setText(String.format("(%s)", formatPercentAmount(downPayment)));
                        break;
                }
                refreshValues(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                // Focus changes are ignored while the advanced panel animates, so the type switch
                // does not appear during the animation.
                if (!advancedAnimating) {
                    showTypeSwitch(hasFocus, downPaymentType, new EntryTypeSwitchListener() {
                        @Override
                        public void onCurrencySelected() {
                            // Switching units changes only how the value is shown and entered;
                            // downPayment itself stays a percent.
                            downPaymentType = EntryType.Currency;
                            downPaymentInput.setEntryType(downPaymentType);
                            downPaymentInput.restoreText();
                            downPaymentLabel.setText(String.format("(%s)", MortgageUtils.PERCENT_FORMAT.format(downPayment)));
                        }

                        @Override
                        public void onPercentageSelected() {
                            downPaymentType = EntryType.Percentage;
                            downPaymentInput.setEntryType(downPaymentType);
                            downPaymentInput.restoreText();
                            downPaymentLabel.setText(String.format("(%s)", formatPercentAmount(downPayment)));
                        }
                    }, downPaymentInput);
                }
            }

            @Override
            public void onDone() {
                focusRoot();
            }

            @Override
            public void onDismiss() {
                hideTypeSwitchIfVisible();
            }

        });
    }

    private void bindInterestRate(View view) {
        // The rate uses MortgageUtils' taxRateToSlider mapping, with the slider maximum at 10%.
        final int progress = MortgageUtils.taxRateToSlider(interestRate);
        final int max = MortgageUtils.taxRateToSlider(10);
        final MortgageCalculatorEditText input = (MortgageCalculatorEditText) view.findViewById(R.id.interest_rate);
        input.setText(MortgageUtils.PERCENT_FORMAT.format(interestRate));

        SliderProgressListener listener = new SliderProgressListener() {
            @Override
            public void onSliderProgress(int progress) {
                // The stored rate is kept when it already maps to the slider position, so the
                // initial setProgress does not round it.
                if (!MortgageUtils.isTaxRateAtSlider(interestRate, progress)) {
                    interestRate = MortgageUtils.sliderToRatePercent(progress);
                }

                MortgageUtils.setInterestRate(getActivity(), (float) interestRate);

                input.setText(MortgageUtils.PERCENT_FORMAT.format(interestRate));
            }
        };

        final SeekBar slider = createSlider(view, R.id.slider_interest_rate, max, progress, listener);

        input.setEntryType(EntryType.Percentage);
        input.setMinPercentage(0d);
        // Typed rates have no practical upper limit; only the slider is capped.
        input.setMaxPercentage(Double.MAX_VALUE);
        input.setChangeListener(new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(double value, String text, int digitCount) {
                // The typed rate is persisted to preferences as a float on every change, just like
                // slider moves.
                int _progress = MortgageUtils.taxRateToSlider(value);
                slider.setProgress(_progress);
                interestRate = value;

                MortgageUtils.setInterestRate(getActivity(), (float) interestRate);

                input.setText(text);
                if (text.length() >= digitCount) {
                    input.setSelection(digitCount);
                }

                refreshValues(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
            }

            @Override
            public void onDone() {
                focusRoot();
            }

            @Override
            public void onDismiss() {
                hideTypeSwitchIfVisible();
            }
        });
    }

    private void bindLoanTerm() {
        // R.string.term is a format string taking the number of years.
        loanTermView.setText(String.format(getString(R.string.term), loanTerm));
        loanTermView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoanTermDialog();
            }
        });
    }

    private void bindPropertyTaxes(View view) {
        // Taxes are an annual percent of the price, with the slider maximum at 5%. The initial
        // text is in percent form; refreshValues rewrites it as a dollar amount when the mode is
        // Currency.
        final int progress = MortgageUtils.feeRateToSlider(propertyTaxes);
        final int max = MortgageUtils.feeRateToSlider(5);
        propertyTaxesInput.setText(MortgageUtils.PERCENT_FORMAT.format(propertyTaxes));

        SliderProgressListener listener = new SliderProgressListener() {
            @Override
            public void onSliderProgress(int progress) {
                if (!MortgageUtils.isFeeRateAtSlider(propertyTaxes, progress)) {
                    propertyTaxes = MortgageUtils.sliderToFeeRate(progress);
                }

                // In Currency mode the text is the annual dollar amount: 1.15% of 250,000 gives
                // 2,875.
                String text = "";
                switch (propertyTaxesType) {
                    case Currency:
                        text = formatPercentAmount(propertyTaxes);
                        break;
                    case Percentage:
                        text = MortgageUtils.PERCENT_FORMAT.format(propertyTaxes);
                        break;
                }

                propertyTaxesInput.setText(text);
            }
        };

        final SeekBar slider = createSlider(view, R.id.slider_property_taxes, max, progress, listener);

        propertyTaxesInput.setEntryType(propertyTaxesType);
        propertyTaxesInput.setMinPercentage(0d);
        propertyTaxesInput.setMaxPercentage(Double.MAX_VALUE);
        propertyTaxesInput.setPropertyPrice(propertyPrice);
        propertyTaxesInput.recalculateLimits();
        propertyTaxesInput.setChangeListener(new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(double value, String text, int digitCount) {
                // Dollar entries become a percent of the price, and a zero price gives 0. The
                // slider is moved before propertyTaxes is assigned, so the typed value is kept.
                if (propertyTaxesType.equals(EntryType.Currency)) {
                    if (propertyPrice > 0) {
                        value = (value / ((double) propertyPrice)) * 100d;
                    } else {
                        value = 0d;
                    }
                }

                int _progress = MortgageUtils.feeRateToSlider(value);
                slider.setProgress(_progress);
                propertyTaxes = value;

                propertyTaxesInput.setText(text);
                if (text.length() >= digitCount) {
                    propertyTaxesInput.setSelection(digitCount);
                }

                refreshValues(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (!advancedAnimating) {
                    showTypeSwitch(hasFocus, propertyTaxesType, new EntryTypeSwitchListener() {
                        @Override
                        public void onCurrencySelected() {
                            // Switching units keeps propertyTaxes as a percent. The period view is
                            // shown only while the field holds a dollar amount.
                            propertyTaxesType = EntryType.Currency;
                            propertyTaxesInput.setEntryType(propertyTaxesType);
                            propertyTaxesInput.restoreText();
                            propertyTaxesPeriod.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPercentageSelected() {
                            propertyTaxesType = EntryType.Percentage;
                            propertyTaxesInput.setEntryType(propertyTaxesType);
                            propertyTaxesInput.restoreText();
                            propertyTaxesPeriod.setVisibility(View.GONE);
                        }
                    }, propertyTaxesInput);
                } else {
                    // While the advanced panel animates, focus moves to the root view instead of
                    // showing the type switch.
                    focusRoot();
                }
            }

            @Override
            public void onDone() {
                focusRoot();
            }

            @Override
            public void onDismiss() {
                hideTypeSwitchIfVisible();
            }
        });
    }

    private void bindHomeOwnersInsurance(View view) {
        // Insurance is an annual percent of the price, using the ratePercentToSlider mapping with
        // the slider maximum at 2%.
        final int progress = MortgageUtils.ratePercentToSlider(homeOwnersInsurance);
        final int max = MortgageUtils.ratePercentToSlider(2);
        homeOwnersInsuranceInput.setText(MortgageUtils.PERCENT_FORMAT.format(homeOwnersInsurance));

        SliderProgressListener listener = new SliderProgressListener() {
            @Override
            public void onSliderProgress(int progress) {
                if (!MortgageUtils.isRatePercentAtSlider(homeOwnersInsurance, progress)) {
                    homeOwnersInsurance = MortgageUtils.sliderToTaxRate(progress);
                }

                String text = "";
                switch (homeOwnersInsuranceType) {
                    case Currency:
                        // In Currency mode the text is the annual premium: 0.35% of 250,000 gives
                        // 875.
                        text = formatPercentAmount(homeOwnersInsurance);
                        break;
                    case Percentage:
                        text = MortgageUtils.PERCENT_FORMAT.format(homeOwnersInsurance);
                        break;
                }

                homeOwnersInsuranceInput.setText(text);
            }
        };

        final SeekBar slider = createSlider(view, R.id.slider_home_owners_insurance, max, progress, listener);

        homeOwnersInsuranceInput.setEntryType(homeOwnersInsuranceType);
        homeOwnersInsuranceInput.setMinPercentage(0d);
        homeOwnersInsuranceInput.setMaxPercentage(Double.MAX_VALUE);
        homeOwnersInsuranceInput.setPropertyPrice(propertyPrice);
        homeOwnersInsuranceInput.recalculateLimits();
        homeOwnersInsuranceInput.setChangeListener(new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(double value, String text, int digitCount) {
                // Dollar entries become a percent of the price, and a zero price gives 0; the
                // typed value is assigned after the slider moves.
                if (homeOwnersInsuranceType.equals(EntryType.Currency)) {
                    if (propertyPrice > 0) {
                        value = (value / ((double) propertyPrice)) * 100d;
                    } else {
                        value = 0d;
                    }
                }

                int _progress = MortgageUtils.ratePercentToSlider(value);
                slider.setProgress(_progress);
                homeOwnersInsurance = value;

                homeOwnersInsuranceInput.setText(text);
                if (text.length() >= digitCount) {
                    homeOwnersInsuranceInput.setSelection(digitCount);
                }

                refreshValues(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (!advancedAnimating) {
                    showTypeSwitch(hasFocus, homeOwnersInsuranceType, new EntryTypeSwitchListener() {
                        @Override
                        public void onCurrencySelected() {
                            // The period view appears only in dollar mode; homeOwnersInsurance
                            // stays a percent either way.
                            homeOwnersInsuranceType = EntryType.Currency;
                            homeOwnersInsuranceInput.setEntryType(homeOwnersInsuranceType);
                            homeOwnersInsuranceInput.restoreText();
                            homeOwnersInsurancePeriod.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPercentageSelected() {
                            homeOwnersInsuranceType = EntryType.Percentage;
                            homeOwnersInsuranceInput.setEntryType(homeOwnersInsuranceType);
                            homeOwnersInsuranceInput.restoreText();
                            homeOwnersInsurancePeriod.setVisibility(View.GONE);
                        }
                    }, homeOwnersInsuranceInput);
                } else {
                    focusRoot();
                }
            }

            @Override
            public void onDone() {
                focusRoot();
            }

            @Override
            public void onDismiss() {
                hideTypeSwitchIfVisible();
            }
        });
    }

    private void bindHoaDues(View view) {
        // HOA dues are whole dollars, with the slider maximum at 10,000. refreshValues adds the
        // value as-is to the monthly figures.
        final int progress = MortgageUtils.amountToSlider(hoaDues);
        final int max = MortgageUtils.amountToSlider(10000);
        final MortgageCalculatorEditText input = (MortgageCalculatorEditText) view.findViewById(R.id.hoa_dues);
        input.setText(MortgageUtils.CURRENCY_FORMAT.format(hoaDues));

        SliderProgressListener listener = new SliderProgressListener() {
            @Override
            public void onSliderProgress(int progress) {
                // The stored amount is kept when it already maps to the slider position, so the
                // initial setProgress does not round it.
                if (!MortgageUtils.isAmountAtSlider(hoaDues, progress)) {
                    hoaDues = MortgageUtils.sliderToAmount(progress);
                }
                input.setText(MortgageUtils.CURRENCY_FORMAT.format(hoaDues));
            }
        };

        final SeekBar slider = createSlider(view, R.id.slider_hoa_dues, max, progress, listener);

        input.setEntryType(EntryType.Currency);
        input.setMinAmount(0d);
        input.setMaxAmount(Double.MAX_VALUE);
        input.setChangeListener(new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(double value, String text, int digitCount) {
                // Typed dues are rounded to whole dollars, and the field is assigned after
                // setProgress so the typed amount wins.
                int _hoaDues = (int) Math.round(value);
                int _progress = MortgageUtils.amountToSlider(_hoaDues);
                slider.setProgress(_progress);
                hoaDues = _hoaDues;

                input.setText(text);
                if (text.length() >= digitCount) {
                    input.setSelection(digitCount);
                }

                refreshValues(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
            }

            @Override
            public void onDone() {
                focusRoot();
            }

            @Override
            public void onDismiss() {
                hideTypeSwitchIfVisible();
            }
        });
    }

    /**
     * Moves focus to the activity's root view, away from the inputs, which fires their focus-lost
     * handlers (for example price reformatting and hiding the type switch).
     */
    private void focusRoot() {
        Activity activity = getActivity();
        activity.findViewById(R.id.root_view).requestFocus();
    }

    /**
     * setMax runs before the starting progress, so the position is not clamped to the old maximum.
     * The change listener is attached first, so a starting position that differs from the current
     * one runs the field's slider callback once.
     */
    private SeekBar createSlider(View view, int id, int max, int progress, final SliderProgressListener listener) {
        SeekBar slider = (SeekBar) view.findViewById(id);
        slider.setMax(max);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onSliderProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        slider.setProgress(progress);

        tintSlider(slider);

        return slider;
    }

    /**
     * Tints the third layer of the progress drawable with the primary color using SRC_ATOP;
     * drawables with fewer layers are left alone.
     */
    private void tintSlider(SeekBar seekBar) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.primary_color), PorterDuff.Mode.SRC_ATOP);

        Drawable drawable = seekBar.getProgressDrawable();
        if (drawable instanceof LayerDrawable) {
            LayerDrawable progressDrawable = (LayerDrawable) drawable;
            if (progressDrawable.getNumberOfLayers() > 2) {
                progressDrawable.getDrawable(2).setColorFilter(filter);
            }
        } else if (drawable instanceof StateListDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                StateListDrawable stateDrawable = (StateListDrawable) drawable;

                int[] state = stateDrawable.getState();

                Method getStateDrawableIndexMethod = StateListDrawable.class.getMethod("getStateDrawableIndex", int[].class);
                int index = (Integer) getStateDrawableIndexMethod.invoke(stateDrawable, new Object[]{state});

                Method getStateDrawableMethod = StateListDrawable.class.getMethod("getStateDrawable", int.class);
                LayerDrawable progressDrawable = (LayerDrawable) getStateDrawableMethod.invoke(stateDrawable, index);

                if (progressDrawable.getNumberOfLayers() > 2) {
                    progressDrawable.getDrawable(2).setColorFilter(filter);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void refreshValues(boolean scrollToEnd) {
        // The value returned here is used as the full monthly total; the principal-and-interest
        // share is derived below by subtracting the other parts.
        double principalAndInterest = MortgageUtils.monthlyPayment(propertyPrice,
                downPayment,
                interestRate,
                loanTerm,
                propertyTaxes,
                homeOwnersInsurance,
                hoaDues,
                mortgageInsuranceApplied.isChecked());
        monthlyPaymentView.setText(MortgageUtils.CURRENCY_FORMAT.format(principalAndInterest));

        // The annual percent becomes a monthly dollar amount by dividing by 100 and by 12: 1.15 ×
        // 250,000 / 1200 ≈ 239.58.
        double monthlyPropertyTaxes = propertyTaxes * propertyPrice / 1200.0;

        double monthlyHomeOwnersInsurance = homeOwnersInsurance * propertyPrice / 1200.0;
        // Mortgage insurance is computed, then zeroed while its checkbox is off, so both the
        // subtraction and the graph leave it out.
        double monthlyMortgageInsurance = MortgageUtils.monthlyMortgageInsurance(propertyPrice, downPayment, loanTerm);
        if (!mortgageInsuranceApplied.isChecked()) {
            monthlyMortgageInsurance = 0d;
        }

        // With a total of 1,500, taxes 240, insurance 73, no mortgage insurance and no dues, the
        // principal-and-interest share is 1,187.
        double pi = principalAndInterest - monthlyPropertyTaxes - monthlyHomeOwnersInsurance - monthlyMortgageInsurance - hoaDues;

        detailsScroller.setPrincipalAndInterest((int) Math.round(pi));
        detailsScroller.setHomeInsurance((int) Math.round(monthlyHomeOwnersInsurance));
        detailsScroller.setHoa(hoaDues);
        detailsScroller.setPropertyTaxes((int) Math.round(monthlyPropertyTaxes));

        detailsStatic.setPrincipalAndInterest((int) Math.round(pi));
        detailsStatic.setHomeInsurance((int) Math.round(monthlyHomeOwnersInsurance));
        detailsStatic.setHoa(hoaDues);
        detailsStatic.setPropertyTaxes((int) Math.round(monthlyPropertyTaxes));

        if (mortgageInsuranceApplied.isChecked()) {
            mortgageInsuranceView.setText(String.format(getString(R.string.mortgage_insurance), MortgageUtils.CURRENCY_FORMAT.format(monthlyMortgageInsurance)));
            detailsScroller.setPmi((int) Math.round(monthlyMortgageInsurance));
            detailsStatic.setPmi((int) Math.round(monthlyMortgageInsurance));
        } else {
            mortgageInsuranceView.setText("");
            detailsScroller.setPmi(0);
            detailsStatic.setPmi(0);
        }

        // Rows for mortgage insurance and HOA are hidden when their amount is zero and shown
        // otherwise, in both details copies.
        if (monthlyMortgageInsurance == 0) {
            detailsScroller.hidePmi();
            detailsStatic.hidePmi();
        } else {
            detailsScroller.showPmi();
            detailsStatic.showPmi();
        }

        if (hoaDues == 0) {
            detailsScroller.hideHoa();
            detailsStatic.hideHoa();

        } else {
            detailsScroller.showHoa();
            detailsStatic.showHoa();
        }

        // The dependent inputs get the new price so their dollar and percent limits are
        // recalculated against it.
        downPaymentInput.setPropertyPrice(propertyPrice);
        downPaymentInput.recalculateLimits();

        propertyTaxesInput.setPropertyPrice(propertyPrice);
        propertyTaxesInput.recalculateLimits();

        homeOwnersInsuranceInput.setPropertyPrice(propertyPrice);
        homeOwnersInsuranceInput.recalculateLimits();

        String downPaymentAmount = formatPercentAmount(downPayment);
        String downPaymentPercent = MortgageUtils.PERCENT_FORMAT.format(downPayment);

        switch (downPaymentType) {
            case Currency:
                if (!downPaymentPercent.equals(downPaymentLabel.getText().toString())) {
                    downPaymentLabel.setText(String.format("(%s)", downPaymentPercent));
                }
                // The input text is only rewritten when it differs, which avoids resetting the
                // text and cursor when the value already matches.
                if (!downPaymentAmount.equals(downPaymentInput.getText().toString())) {
                    downPaymentInput.setText(downPaymentAmount);
                }
                break;
            case Percentage:
                if (!downPaymentAmount.equals(downPaymentLabel.getText().toString())) {
                    downPaymentLabel.setText(String.format("(%s)", downPaymentAmount));
                }
                if (!downPaymentPercent.equals(downPaymentInput.getText().toString())) {
                    downPaymentInput.setText(downPaymentPercent);
                }
                break;
        }

        // Dollar-mode taxes and insurance are rewritten as annual amounts when the text differs.
        // The period views follow the current mode.
        if (propertyTaxesType.equals(EntryType.Currency)) {
            String taxesAmount = formatPercentAmount(propertyTaxes);
            if (!taxesAmount.equals(propertyTaxesInput.getText().toString())) {
                propertyTaxesInput.setText(taxesAmount);
            }

            propertyTaxesPeriod.setVisibility(View.VISIBLE);
        } else {
            propertyTaxesPeriod.setVisibility(View.GONE);
        }

        if (homeOwnersInsuranceType.equals(EntryType.Currency)) {
            String insuranceAmount = formatPercentAmount(homeOwnersInsurance);
            if (!insuranceAmount.equals(homeOwnersInsuranceInput.getText().toString())) {
                homeOwnersInsuranceInput.setText(insuranceAmount);
            }

            homeOwnersInsurancePeriod.setVisibility(View.VISIBLE);
        } else {
            homeOwnersInsurancePeriod.setVisibility(View.GONE);
        }

        // The graph gets the total and each part; scrollToEnd is true only for the first refresh
        // after layout.
        graphView.setPortions(principalAndInterest, monthlyPropertyTaxes, monthlyHomeOwnersInsurance, monthlyMortgageInsurance, hoaDues, scrollToEnd);
    }

    /**
     * Converts percents to a corresponding dollar's amount based on current property's price.
     *
     * @param percent The percents.
     * @return The corresponding dollar's amount.
     */
    private double percentToAmount(double percent) {
        return propertyPrice * percent / 100.0;
    }

    /**
     * Formats a percent of the current price as currency: 20 on 250,000 gives 50,000 dollars.
     */
    private String formatPercentAmount(double percent) {
        return MortgageUtils.CURRENCY_FORMAT.format(percentToAmount(percent));
    }

    /**
     * Showing sets the window to resize for the soft keyboard, and hiding sets it back to pan. The
     * two unit buttons are rebound on every show, so they act on whichever field last gained
     * focus.
     */
    private void showTypeSwitch(boolean show, EntryType type, final EntryTypeSwitchListener listener, final MortgageCalculatorEditText input) {
        if (show) {
            if (getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            typeSwitch.setVisibility(View.VISIBLE);

            switchDollarsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCurrencySelected();

                    // Set the pressed state after a short delay
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchDollarsButton.setPressed(true);
                            switchPercentageButton.setPressed(false);
                        }
                    }, 100);
                }
            });

            switchPercentageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPercentageSelected();

                    // Set the pressed state after a short delay
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchDollarsButton.setPressed(false);
                            switchPercentageButton.setPressed(true);
                        }
                    }, 100);
                }
            });

            // The initial pressed state mirrors the field's current mode.
            switch (type) {
                case Currency:
                    switchDollarsButton.setPressed(true);
                    switchPercentageButton.setPressed(false);
                    break;
                case Percentage:
                    switchDollarsButton.setPressed(false);
                    switchPercentageButton.setPressed(true);
                    break;
            }

            // Runs on every layout pass while registered. It scrolls just far enough that the
            // switch sits below the input plus a margin: input top 300, height 60 and margin 20
            // give 380, so a switch at 350 scrolls by 30.
            ViewTreeObserver.OnGlobalLayoutListener listenerTemplate = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (typeSwitch.getVisibility() == View.VISIBLE) {
                        int[] inputCoords = new int[]{0, 0};
                        int[] typeSwitchCoords = new int[]{0, 0};

                        input.getLocationOnScreen(inputCoords);
                        typeSwitch.getLocationOnScreen(typeSwitchCoords);

                        // Calculate bottom margin position
                        int marginBottomY = inputCoords[1] + input.getHeight() + (int) getResources().getDimension(R.dimen.mortgage_calculator_keypad_margin_bottom);

                        // Scroll so that the type switch lies below the input
                        if (typeSwitchCoords[1] < marginBottomY) {
                            scroller.smoothScrollBy(0, marginBottomY - typeSwitchCoords[1]);
                        }
                    }
                }
            };

            // Each show adds another listener; all of them stay active until the hide branch
            // removes and clears them.
            globalLayoutListeners.add(listenerTemplate);
            typeSwitch.getViewTreeObserver().addOnGlobalLayoutListener(listenerTemplate);
        } else {
            for (ViewTreeObserver.OnGlobalLayoutListener listenerTemplate : globalLayoutListeners) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    typeSwitch.getViewTreeObserver().removeOnGlobalLayoutListener(listenerTemplate);
                } else {
                    typeSwitch.getViewTreeObserver().removeGlobalOnLayoutListener(listenerTemplate);
                }
            }
            globalLayoutListeners.clear();

            typeSwitch.setVisibility(View.GONE);
            if (getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    /**
     * Measures the panel's natural height, starts it at 0 and grows it linearly over 300 ms: a
     * 400-pixel target is 100 pixels at a quarter of the way. It ends at WRAP_CONTENT, so later
     * content changes still resize it.
     */
    private void expandAdvancedOptions() {
        advancedOptions.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = advancedOptions.getMeasuredHeight();

        advancedOptions.getLayoutParams().height = 0;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    advancedOptions.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    advancedOptions.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                }

                advancedOptions.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The panel is made visible only when the animation starts; before that it has
                // zero height.
                advancedAnimating = true;
                advancedOptions.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                advancedOpen = true;
                advancedAnimating = false;

                // Labels are re-checked after the panel settles, since the available widths may
                // have changed.
                alignLabels();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        advancedOptions.startAnimation(a);
    }

    private void collapseAdvancedOptions() {
        // Uses the height from the last measure pass and shrinks linearly: 400 pixels are 100 at
        // three quarters. The final frame hides the panel instead of setting height 0, and expand
        // resets the height to 0 before growing.
        final int initialHeight = advancedOptions.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    advancedOptions.setVisibility(View.GONE);
                } else {
                    advancedOptions.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    advancedOptions.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                advancedAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                advancedOptions.setVisibility(View.GONE);
                advancedOpen = false;
                advancedAnimating = false;

                alignLabels();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        advancedOptions.startAnimation(a);
    }

    /**
     * Registers one-shot listeners on the parents of the down-payment label and the
     * mortgage-insurance text. After the next layout each calls updateLabelVisibility, then
     * removes itself.
     */
    private void alignLabels() {
        LinearLayout downPaymentParent = (LinearLayout) downPaymentLabel.getParent();
        final LinearLayout finalDownPaymentParent = downPaymentParent;
        downPaymentParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateLabelVisibility(downPaymentInput, downPaymentLabel);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finalDownPaymentParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    finalDownPaymentParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        LinearLayout miParent = (LinearLayout) mortgageInsuranceView.getParent();
        final LinearLayout finalMiParent = miParent;
        miParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateLabelVisibility(null, mortgageInsuranceView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finalMiParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    finalMiParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Makes the label visible first, so the next layout includes its width. It then hides the
     * label when the input's text is wider in pixels than the input, or when the children's widths
     * add up to more than the parent: 120 + 200 + 90 = 410 against 400 hides it. With no input,
     * only the parent check applies.
     */
    private void updateLabelVisibility(final EditText input, final View label) {
        label.setVisibility(View.VISIBLE);

        label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int editTextWidth = 0;
                if (input != null) {
                    Rect boundsEdit = new Rect();
                    Paint paint = input.getPaint();
                    paint.getTextBounds(input.getText().toString(), 0, input.getText().length(), boundsEdit);
                    editTextWidth = boundsEdit.width();
                }

                ViewGroup parent = (ViewGroup) label.getParent();
                int childSummaryWidth = 0;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    childSummaryWidth += parent.getChildAt(i).getWidth();
                }

                if ((input != null && editTextWidth > input.getWidth()) || childSummaryWidth > parent.getWidth()) {
                    label.setVisibility(View.GONE);
                } else {
                    label.setVisibility(View.VISIBLE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    label.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    label.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Offers only 15 and 30 years. An index other than 0 or 1 leaves the term unchanged, but it is
     * still persisted and the values refreshed.
     */
    private void showLoanTermDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(new String[]{String.format(getString(R.string.term), 15),
                        String.format(getString(R.string.term), 30)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                loanTerm = 15;
                                break;
                            case 1:
                                loanTerm = 30;
                                break;
                        }

                        MortgageUtils.setLoanTerm(getActivity(), loanTerm);

                        loanTermView.setText(String.format(getString(R.string.term), loanTerm));
                        refreshValues(false);
                    }
                });
        builder.show();
    }

    /**
     * Bridges a SeekBar's progress change to the per-field callback that converts the position
     * into the field's value.
     */
    private interface SliderProgressListener {

        void onSliderProgress(int progress);
    }

    /**
     * Actions for the two unit buttons; showTypeSwitch takes a fresh implementation for each
     * focused field.
     */
    private interface EntryTypeSwitchListener {

        void onCurrencySelected();

        void onPercentageSelected();
    }

    /**
     * Scales the graph uniformly, centers it horizontally, and shifts it down by the current
     * scroll offset so it stays at the top of the viewport while it shrinks. With width 400 and
     * scale 0.5, the horizontal shift is 100.
     */
    private class GraphScaleAnimation extends Animation {

        private float scrollFraction;
        private float graphWidth;
        private float minScale;

        public GraphScaleAnimation(float scrollFraction, float graphWidth, float minScale) {
            super();
            this.scrollFraction = scrollFraction;
            this.graphWidth = graphWidth;
            this.minScale = minScale;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            Matrix matrix = transformation.getMatrix();

            // Only the lower bound is clamped: a fraction below minScale uses minScale, while
            // values above 1 from over-scroll still enlarge the graph.
            float scale = Math.max(scrollFraction, minScale);
            float shiftX = ((1f - scale) * graphWidth) / 2f;

            matrix.postScale(scale, scale);
            // The scroll offset is read when the transformation is applied, not when the animation
            // is created.
            matrix.postTranslate(shiftX, scroller.getScrollY());
        }
    }
}
