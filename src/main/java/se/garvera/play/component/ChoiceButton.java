/*
 * A horizontal selector with up to three choices, each a TextView from an inflated layout. init
 * reads colors and labels from XML attributes, and onFinishInflate finds the children, paints the
 * first as selected and wires their click listeners. A click or setSelectedIndex repaints through
 * highlightSelected and stores selectedIndex; only clicks report it to the registered
 * OnSelectIndexListener. The third choice is hidden when no third label is given. Besides
 * getSelectedIndex and the listener setter, every public method uses fields set in
 * onFinishInflate, so it must have run first.
 */
package se.garvera.play.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import se.kh.play.R;

public class ChoiceButton extends LinearLayout {
    private TextView firstChoice;
    private TextView secondChoice;
    private TextView thirdChoice;

    private String firstText;
    private String secondText;
    private String thirdText;
    /**
     * Colors are ARGB ints; without XML attributes they stay 0, which is fully transparent.
     */
    private int unselectedBackground;
    private int unselectedTextColor;
    private int selectedBackground;
    private int selectedTextColor;
    private int altBackground;
    private Context context;
    /**
     * Lets the anonymous click listeners pass this button on, since inside them this refers to the
     * listener.
     */
    private ChoiceButton selfView;

    public interface OnSelectIndexListener {
        void onIndexSelected(int selectedIndex, ChoiceButton selectedButton);
    }

    private ArrayList<TextView> choiceViews;

    /**
     * One of 0, 1 or 2; it starts at 0 to match the first choice being painted selected in
     * onFinishInflate.
     */
    private int selectedIndex = 0;
    private String logTag = "ChoiceButton";

    private OnSelectIndexListener onSelectIndexListener = null;

    public ChoiceButton(Context context) {
        super(context);
        init(context, null);
    }

    public ChoiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChoiceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only indexes 0 and 1 are handled; any other value changes nothing.
     */
    public void hideChoice(int index) {
        if (index == 0) {
            firstChoice.setVisibility(View.GONE);
        }
        if (index == 1) {
            secondChoice.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the first two choices weight 50 each against the sum of 100 set in applyRootLayout, so
     * they share the leftover width equally.
     */
    public void setChoiceWeights() {
        firstChoice.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 50));
        secondChoice.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 50));
    }

    public void setChoiceTexts(String choice1, String choice2) {
        firstChoice.setText(choice1);
        secondChoice.setText(choice2);
    }

    /**
     * Paints the given view with the selected colors and every other entry of choiceViews as
     * unselected, so at most one appears selected. For the others, the border drawable set last
     * replaces the color set just before it.
     */
    protected void highlightSelected(TextView choice) {
        choice.setBackgroundColor(selectedBackground);
        choice.setTextColor(selectedTextColor);

        for (int i = 0; i < choiceViews.size(); i++) {
            TextView choiceView = choiceViews.get(i);

            if (choiceView != choice) {
                choiceView.setBackgroundColor(unselectedBackground);
                choiceView.setTextColor(unselectedTextColor);
                choiceView.setBackground(ContextCompat.getDrawable(context, R.drawable.border));
            }
        }

    }

    /**
     * Replaces any layout params with MATCH_PARENT in both directions and sets the weight sum of
     * 100 that setChoiceWeights divides.
     */
    private void applyRootLayout() {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setWeightSum(100);
        this.setLayoutParams(layoutParams);
        this.setOrientation(HORIZONTAL);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Adds the choice_button layout's views as children of this view; onFinishInflate looks
        // them up later.
        layoutInflater.inflate(R.layout.choice_button, this);

        if (attrs != null) {
            // Attributes are read by their position in the ChoiceButton styleable, and a default
            // applies when one is absent, e.g. green for the selected background.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChoiceButton);
            selectedBackground = a.getColor(0, Color.GREEN);
            unselectedBackground = a.getColor(1, Color.GRAY);
            altBackground = a.getColor(1, Color.GRAY);
            unselectedBackground = a.getColor(1, Color.GRAY);
            unselectedTextColor = a.getColor(7, Color.WHITE);
            selectedTextColor = a.getColor(3, Color.WHITE);

            firstText = a.getString(4);
            // secondText and thirdText are assigned inside this log call, so removing it would
            // leave both null and hide the third choice.
            Log.d(logTag, firstText + "," + (secondText = a.getString(5)) + "," + (thirdText = a.getString(6)));
            // Returns the TypedArray to the system; it must not be read after this.
            a.recycle();

        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        selfView = this;

        firstChoice = findViewById(R.id.choice1);
        // The first choice starts selected, matching selectedIndex 0.
        firstChoice.setBackgroundColor(selectedBackground);
        firstChoice.setText(firstText);
        firstChoice.setTextColor(selectedTextColor);
        firstChoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightSelected(firstChoice);
                selectedIndex = 0;
                if (onSelectIndexListener != null) {
                    onSelectIndexListener.onIndexSelected(selectedIndex, selfView);
                }
            }
        });
        secondChoice = findViewById(R.id.choice2);
        secondChoice.setText(secondText);
        secondChoice.setBackgroundColor(unselectedBackground);
        secondChoice.setTextColor(unselectedTextColor);
        secondChoice.setBackground(ContextCompat.getDrawable(context, R.drawable.border));
        secondChoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightSelected(secondChoice);
                selectedIndex = 1;
                if (onSelectIndexListener != null) {
                    onSelectIndexListener.onIndexSelected(selectedIndex, selfView);
                }
            }
        });

        thirdChoice = findViewById(R.id.choice3);
        // A null or empty label hides the third choice, leaving a two-way selector; it gets no
        // click listener but still goes into choiceViews.
        if (thirdText == null || thirdText.length() == 0) {
            thirdChoice.setVisibility(View.GONE);
            thirdChoice.setWidth(0);
            this.requestLayout();
        }
        else {
            thirdChoice.setText(thirdText);
            thirdChoice.setBackgroundColor(unselectedBackground);
            thirdChoice.setTextColor(unselectedTextColor);
            thirdChoice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightSelected(thirdChoice);
                    selectedIndex = 2;
                    if (onSelectIndexListener != null) {
                        onSelectIndexListener.onIndexSelected(selectedIndex, selfView);
                    }
                }
            });
        }

        // Holds all three views in index order, a hidden third included, so index i from a click
        // or setSelectedIndex maps to the same view.
        choiceViews = new ArrayList<TextView>();
        choiceViews.add(firstChoice);
        choiceViews.add(secondChoice);
        choiceViews.add(thirdChoice);

        applyRootLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.d(logTag, "onLayout");
    }

    public void setOnSelectIndexListener(OnSelectIndexListener onSelectIndexListener) {
        this.onSelectIndexListener = onSelectIndexListener;
    }

    /**
     * Out-of-range input falls back to 0: with the third choice hidden, 2 becomes 0; with it
     * shown, 2 stays and -1 becomes 0. Unlike a click, this does not notify the listener.
     */
    public void setSelectedIndex(int selectedIndex) {
        // The third choice can be selected only while it is shown.
        if (selectedIndex < 0 || selectedIndex > (thirdChoice.getVisibility() == View.GONE ? 1 : 2)) selectedIndex = 0;
        this.selectedIndex = selectedIndex;
        highlightSelected(choiceViews.get(selectedIndex));
    }
}
