/*
 * Inflates a branded title bar into a RelativeLayout and routes its clicks to a
 * NavigationBarListener. Each constructor calls initView once, which tints the drawer and back
 * icons, sets the title and left image, applies the hideNavTitle brand flag, and wires the search
 * button and the icon area. Option buttons are created on demand and tagged with their enum value,
 * and later calls use that tag to find them again. restoreDefault and setBackNavigation switch
 * between drawer mode and back mode, and the inBackMode flag they set decides which callback the
 * icon area fires.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.DrawableUtil;

/**
 * Creates a title bar to match the current brand style. Optionally, a custom left icon
 * can be specified.
 *
 */
public class NavigationBar extends RelativeLayout {

	/**
	 * Values double as view tags on option buttons; ensureOptionButton can create only AddContact,
	 * EditContact, AgentRosterSearch and SwitchMls.
	 */
	public enum NavBarButtonType {
        AddContact,
        AgentRosterSearch,
        ClearSearch,
        EditContact,
        HomeSpotter,
        MyAccount,
        RefineSearch,
        SwitchMls
    };

    public interface NavigationBarListener {
        void onNavIconPressed();
		void onNavigateBackPressed();
        void onRefineIconPressed();
        void onOptionButtonPressed(View sender, NavBarButtonType id);
    }

    private TextView titleView;
	private ImageView navIcon;
	private ImageView searchButton;
    private LinearLayout optionsContainer;
    private ViewGroup container;
    private Drawable drawerIcon, backIcon;
    /**
     * True after setBackNavigation and false after restoreDefault; the icon area reads it when
     * tapped.
     */
    private boolean inBackMode;
    /**
     * Default title that restoreDefault shows again; it starts as the constructor's title and is
     * replaced by setDefaultTitle.
     */
    private String title;

	/**
	 * Only the pre-API-11 path of translateIcon uses this, as the start X of its next animation.
	 */
	private float translationOffset = 0;

	private NavigationBarListener listener;

	public NavigationBar(Context context) {
		super(context);
		this.initView(context, null, "");
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
		Drawable icon = a.getDrawable(R.styleable.NavigationBar_navIcon);
        String titleValue = a.getString(R.styleable.NavigationBar_navTitle);
		// Recycling before initView is fine because the icon and title were already read out; both
		// are null when the attributes are absent.
		a.recycle();

		this.initView(context, icon, titleValue);
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar, defStyle, 0);
		Drawable icon = a.getDrawable(R.styleable.NavigationBar_navIcon);
        String titleValue = a.getString(R.styleable.NavigationBar_navTitle);
		a.recycle();

		this.initView(context, icon, titleValue);
	}

	private void initView(Context context, Drawable icon, String title) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot false returns the layout's own root, which is added as a
		// child at the end of initView.
		container = (ViewGroup) inflater.inflate(R.layout.navigation_bar, this, false);

		this.titleView = (TextView) container.findViewById(R.id.nav_contact_text);
		this.searchButton = (ImageView) container.findViewById(R.id.nav_search);
		this.navIcon = (ImageView) container.findViewById(R.id.navigation_icon);
        this.optionsContainer = (LinearLayout) container.findViewById(R.id.nav_options);

		final ImageView navContactImage = (ImageView) container.findViewById(R.id.nav_contact_image);
        final LinearLayout iconContainer = (LinearLayout) container.findViewById(R.id.nav_contact);

		final BrandConfig brandConfig = BrandConfig.getInstance();

        int navIconColor = context.getResources().getColor(R.color.default_title_text_color);
        this.drawerIcon = DrawableUtil.loadTintedDrawable(context, R.drawable.ic_navigation_drawer, navIconColor);
        this.backIcon = DrawableUtil.loadTintedDrawable(context, R.drawable.ic_navigation_back, navIconColor);

        this.title = title;
        titleView.setText(title);
        navIcon.setImageDrawable(drawerIcon);
        // The string tag records which icon is shown and switches between ic_drawer and ic_back
        // along with the image.
        navIcon.setTag("ic_drawer");

		// Without an icon, the image defined in the layout stays.
		if (icon != null) {
			navContactImage.setImageDrawable(icon);
		}

        // With the brand flag set, the left image wraps its content and the title container is
        // removed. The null check skips the removal when the inflated layout has no such
        // container.
        if (brandConfig.getBoolean("hideNavTitle")) {
            ViewGroup.LayoutParams params = navContactImage.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            navContactImage.setLayoutParams(params);

            View navTitle = container.findViewById(R.id.nav_title_container);
            if (navTitle != null) {
                navTitle.setVisibility(View.GONE);
            }
        }

		searchButton.setImageDrawable(brandConfig.createStateDrawable(context, R.drawable.ic_search_normal, R.drawable.ic_search_selected, navIconColor));
		searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onRefineIconPressed();
                }
            }
        });

        iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	if (listener != null) {
            		// The mode is read at tap time, so it follows the latest restoreDefault or
            		// setBackNavigation call.
            		if (inBackMode) {
						listener.onNavigateBackPressed();
					} else {
						listener.onNavIconPressed();
					}
            	}
            }
        });

        addView(container);
	}

    /**
     * Creates the button only when no view with that tag exists yet. Repeated calls are therefore
     * no-ops, and visible takes effect only on creation. Types outside the four cases do nothing.
     */
    public void ensureOptionButton(Context context, NavBarButtonType type, boolean visible) {
        switch (type) {
            case AddContact: {
                View view = container.findViewWithTag(NavBarButtonType.AddContact);
                if (view == null) {
                    final ImageView button = createOptionButton(context, NavBarButtonType.AddContact, R.drawable.ic_nav_add);
                    button.setVisibility(visible ? View.VISIBLE : View.GONE);
                    addOptionView(context, button);
                }
                break;
            }
            case EditContact: {
                View view = container.findViewWithTag(NavBarButtonType.EditContact);
                if (view == null) {
                    final ImageView button = createOptionButton(context, NavBarButtonType.EditContact, R.drawable.ic_nav_edit);
                    button.setVisibility(visible ? View.VISIBLE : View.GONE);
                    addOptionView(context, button);
                }
                break;
            }
            case AgentRosterSearch: {
                View view = container.findViewWithTag(NavBarButtonType.AgentRosterSearch);
                if (view == null) {
                    final ImageView button = createOptionButton(context, NavBarButtonType.AgentRosterSearch, R.drawable.ic_nav_agent_search);
                    button.setVisibility(visible ? View.VISIBLE : View.GONE);
                    addOptionView(context, button);
                }
                break;
            }
            case SwitchMls: {
                View view = container.findViewWithTag(NavBarButtonType.SwitchMls);
                if (view == null) {
                    final ImageView button = createOptionButton(context, NavBarButtonType.SwitchMls, R.drawable.ic_nav_mls);
                    button.setVisibility(visible ? View.VISIBLE : View.GONE);
                    addOptionView(context, button);
                }
                break;
            }
        }
    }

    private ImageView createOptionButton(Context context, final NavBarButtonType id, int resourceId) {
        // Four dp of padding on each side, for example 8 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        final ImageView button = new ImageView(context);
        button.setTag(id);
        button.setImageResource(resourceId);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so a listener set after the button was made
                // still receives the tap.
                if (listener != null) {
                    listener.onOptionButtonPressed(button, id);
                }
            }
        });

        return button;
    }

    private void addOptionView(Context context, View view) {
        // Each option button is a square as wide and as tall as the navigation bar height.
        int navHeight = (int) context.getResources().getDimension(R.dimen.navigation_bar_height);
        LayoutParams params = new LayoutParams(navHeight, navHeight);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        optionsContainer.addView(view, params);
    }

    /**
     * Changes only a button that already exists; a type never passed to ensureOptionButton is
     * ignored.
     */
    public void setOptionButtonVisible(NavBarButtonType id, boolean visible) {
        ImageView view = (ImageView) optionsContainer.findViewWithTag(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Shifts the icon left by half its width times percent: percent 0.5 on a 48 px icon gives -12
	 * px.
	 */
	public void translateIcon(float percent) {
		float xTranslation = -(percent * 0.5f * navIcon.getWidth());

		if (Build.VERSION.SDK_INT >= 11) {
			navIcon.setTranslationX(xTranslation);
		} else {
			// Older APIs have no translation property. A zero-length fill-after animation from the
			// last offset to the new one holds the icon there, and the offset is stored for the
			// next call.
			TranslateAnimation animation = new TranslateAnimation(this.translationOffset, xTranslation, 0, 0);
			animation.setDuration(0);
			animation.setFillAfter(true);
			navIcon.startAnimation(animation);
			this.translationOffset = xTranslation;
		}
	}

    /**
     * Hides or shows the whole options row without touching each button's own visibility.
     */
    public void setOptionsHidden(boolean hidden) {
        optionsContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setOptionChildrenVisible(boolean visible) {
        for (int i=0; i<optionsContainer.getChildCount(); i++) {
            View child = optionsContainer.getChildAt(i);
            if (child != null) {
                child.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Only stores the title; the displayed text changes at the next restoreDefault.
     */
    public void setDefaultTitle(String title) {
        this.title = title;
    }

	/**
	 * Brings back the default title, search button and drawer icon, and leaves back mode. A null
	 * default title keeps the current text.
	 */
	public void restoreDefault() {
        setTitle(title);
        setOptionChildrenVisible(true);
        searchButton.setVisibility(View.VISIBLE);
        navIcon.setImageDrawable(drawerIcon);
        navIcon.setTag("ic_drawer");
        inBackMode = false;
	}

    /**
     * Enters back mode: shows the options row, hides the search and SwitchMls buttons, and swaps
     * in the back icon.
     */
    public void setBackNavigation(String title) {
        setTitle(title);
        setOptionsHidden(false);
        searchButton.setVisibility(View.GONE);
        setOptionButtonVisible(NavBarButtonType.SwitchMls, false);
        // Drops any fill-after animation from translateIcon, so the back icon is drawn at its
        // layout position.
        navIcon.clearAnimation();
        navIcon.setImageDrawable(backIcon);
        navIcon.setTag("ic_back");
        inBackMode = true;
    }

    public void setNavigationBarListener(NavigationBarListener listener) {
		this.listener = listener;
	}

    public void setTitle(String title) {
        // A null title is ignored and the current text stays.
        if (title != null) {
            titleView.setText(title);
        }
    }

}
