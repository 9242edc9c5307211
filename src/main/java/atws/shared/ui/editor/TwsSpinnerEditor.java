/*
 * Combines a text field, two step buttons and a pop-up list into a spinner whose value can be
 * typed, stepped or picked from the list. An EditorAdapter supplies the rows and maps text to
 * positions. selectedPosition and selectedText are the shared state that typing, stepping, list
 * clicks, adapter changes and state restore all update. Typed text is committed through
 * applySelection on an editor action, focus loss, a step, a drop-down open or getSelection.
 * setAdapter must be called before selection works, and children are added internally because the
 * public addView overloads throw.
 */
package atws.shared.ui.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.ui.ExpandedTouchDelegate;
import atws.shared.ui.RepeatClickListener;

public class TwsSpinnerEditor<T extends TwsSpinnerEditor.EditorAdapter> extends ViewGroup {

    private PopupWindow popupWindow;
    private View plusButton;
    private View minusButton;
    private EditText editText;
    private ListView listView;
    private EditorAdapter adapter;
    /**
     * Registered on whichever adapter is current so data changes resync the shown text; setAdapter
     * moves it from the old adapter to the new one.
     */
    private DataSetObserver dataSetObserver = new AdapterDataObserver();
    private DisplayMetrics displayMetrics;
    private InputMethodManager inputMethodManager;
    /**
     * -1 means nothing is selected; otherwise it is an index into the adapter, kept in range by
     * setAdapter, the data observer and step clamping.
     */
    private int selectedPosition = -1;
    private CharSequence selectedText;
    /**
     * Screen area the window may use, captured on the first click and then reused; the popup's
     * height and position come from it, and the keyboard callback may lower its bottom edge.
     */
    private Rect visibleFrame;
    private int normalFilterColor;
    private final Rect layoutRect = new Rect();
    private final Rect hitRect = new Rect();
    /**
     * Bit mask of the parent edges the touch area stretches to; zero removes the parent's touch
     * delegate.
     */
    private int extendedTouchArea;
    private ColorStateList textColors;
    /**
     * Drop-down width mode from the style: MATCH_PARENT, WRAP_CONTENT or a fixed pixel size;
     * dropDownMinWidth is a lower bound and is -1 when unset.
     */
    private int minDropDownWidth;
    private int dropDownMinWidth;
    private int normalColor;
    private int activatedColor;
    /**
     * Background tints for older platforms, chosen in drawableStateChanged by matching the state
     * color against the source colors.
     */
    private ColorFilter normalFilter;
    private ColorFilter disabledFilter;
    private ColorFilter activatedFilter;
    private OnSelectionListener onSelectionListener;
    /**
     * When true, text with no matching item stays in the field instead of reverting to the
     * selected item's text.
     */
    private boolean allowArbitraryText;

    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyleAttr, int popupLayout, int dropDownListViewId) {
        super(context, attrs, defStyleAttr);
        // The popup content is inflated without a parent; the PopupWindow created in init becomes
        // its host.
        View popupView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(popupLayout, null);
        init(context, attrs, defStyleAttr, popupView, (ListView) popupView.findViewById(dropDownListViewId));
    }

    protected PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Called with the new index after a step, a list pick or setSelection; adapter data changes
     * don't call it.
     */
    public interface OnSelectionListener {
        void onItemSelected(TwsSpinnerEditor editor, int selectedPosition);
    }

    public void setOnItemSelectedListener(OnSelectionListener listener) {
        onSelectionListener = listener;
    }

    public void setAllowArbitraryText(boolean allow) {
        allowArbitraryText = allow;
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        this(context, attrs, AppResources.ColorIds.spinnerStyle);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, AppResources.LayoutIds.twsspinnereditor_popup, AppResources.ViewIds.listView);
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyleAttr, View popupView, ListView dropDownListView) {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Attributes are read through the theme with defStyleAttr as the default style; the array
        // is recycled in finally even if reading throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AppResources.FormattedTextAttrs.TwsSpinnerEditor, defStyleAttr, 0);
        boolean makeButtonsVisible;
        try {
            listView = dropDownListView;
            listView.setClickable(true);
            listView.setOnItemClickListener(new ItemClickListener());
            popupWindow = new PopupWindow(context, attrs, defStyleAttr);
            // A focusable popup takes key input while it is shown.
            popupWindow.setFocusable(true);
            popupWindow.setContentView(popupView);
            makeButtonsVisible = ta.getBoolean(AppResources.FormattedTextAttrs.TwsSpinnerEditor_plusMinusControls, true);
            minDropDownWidth = ta.getLayoutDimension(AppResources.FormattedTextAttrs.TwsSpinnerEditor_android_dropDownWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            dropDownMinWidth = ta.getDimensionPixelSize(AppResources.FormattedTextAttrs.TwsSpinnerEditor_dropDownMinWidth, -1);
            extendedTouchArea = ta.getInt(AppResources.FormattedTextAttrs.TwsSpinnerEditor_extendedTouchArea, 0);
            applyStyle(ta, popupView);
        } finally {
            ta.recycle();
        }

        // Runs after the style is applied so the padding comes from this view's background
        // drawable.
        applyBackgroundPadding();

        editText = new EditText(context, attrs, android.R.attr.spinnerItemStyle);
        editText.setId(View.NO_ID);
        // The field's own state saving is off because onSaveInstanceState stores its text instead.
        editText.setSaveEnabled(false);
        editText.setBackground(null);
        editText.setOnEditorActionListener(new EditorActionListener());
        editText.setOnFocusChangeListener(new FocusChangeListener());
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setFocusableInTouchMode(true);
        editText.setClickable(true);
        // Select-all on focus lets a tap replace the whole value in one edit.
        editText.setSelectAllOnFocus(true);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(layoutParams);

        int plusMinusWidth = getResources().getDimensionPixelSize(AppResources.DimenIds.plus_minus_icon_size);

        plusButton = new View(context);
        plusButton.setBackgroundResource(AppResources.DrawableIds.button_plus);
        // The plus button steps to the previous index and the minus button to the next; both also
        // get a RepeatClickListener touch handler.
        plusButton.setOnClickListener(new StepClickListener(-1));
        plusButton.setOnTouchListener(new RepeatClickListener());
        layoutParams = new ViewGroup.LayoutParams(plusMinusWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        plusButton.setLayoutParams(layoutParams);

        minusButton = new Button(context);
        minusButton.setBackgroundResource(AppResources.DrawableIds.button_minus);
        minusButton.setOnClickListener(new StepClickListener(1));
        minusButton.setOnTouchListener(new RepeatClickListener());
        layoutParams = new ViewGroup.LayoutParams(plusMinusWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        minusButton.setLayoutParams(layoutParams);

        // Hidden buttons are GONE, so layoutButton gives them no space and the field takes the
        // full width.
        if (!makeButtonsVisible) {
            plusButton.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
        }

        // super.addView is used because this class's own addView overloads all throw.
        super.addView(editText, -1, editText.getLayoutParams());
        super.addView(plusButton, -1, plusButton.getLayoutParams());
        super.addView(minusButton, -1, minusButton.getLayoutParams());

        // Hook for subclasses, run only after all three children exist.
        onInitialize(context, attrs, defStyleAttr, popupView, dropDownListView);
    }

    private void applyStyle(TypedArray ta, View popupView) {
        // Tints and text colors are built only before Lollipop; on newer platforms textColors
        // stays null and drawableStateChanged skips tinting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            popupView.setBackgroundDrawable(ta.getDrawable(AppResources.FormattedTextAttrs.TwsSpinnerEditor_android_windowBackground));
            float disabledAlpha = ta.getFloat(AppResources.FormattedTextAttrs.TwsSpinnerEditor_android_disabledAlpha, 1.0f);
            normalColor = ta.getColor(AppResources.FormattedTextAttrs.TwsSpinnerEditor_colorControlNormal, 0);
            // The disabled color is the normal color with its alpha scaled by disabledAlpha: for
            // 0xFF808080 and 0.5 the alpha becomes round(255 * 0.5) = 128, giving 0x80808080.
            normalFilterColor = (Math.round((float) Color.alpha(normalColor) * disabledAlpha) << 24) |
                    (normalColor & 0x00FFFFFF);
            activatedColor = ta.getColor(AppResources.FormattedTextAttrs.TwsSpinnerEditor_colorControlActivated, 0);
            normalFilter = new PorterDuffColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            disabledFilter = new PorterDuffColorFilter(normalFilterColor, PorterDuff.Mode.SRC_IN);
            activatedFilter = new PorterDuffColorFilter(activatedColor, PorterDuff.Mode.SRC_IN);

            // ColorStateList takes the first matching entry, so a disabled state wins over focus
            // or press, and the empty set falls back to the normal color.
            int[][] textStates = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_focused},
                    new int[]{android.R.attr.state_activated},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_selected},
                    new int[]{}
            };
            int[] textColorList = new int[]{
                    normalFilterColor,
                    activatedColor,
                    activatedColor,
                    activatedColor,
                    activatedColor,
                    activatedColor,
                    normalColor
            };

            textColors = new ColorStateList(textStates, textColorList);
        }
    }

    public Spannable getText() {
        return editText.getText();
    }

    private void applyBackgroundPadding() {
        // Without a background the padding is left unchanged.
        if (getBackground() != null) {
            Rect backgroundPadding = new Rect();
            getBackground().getPadding(backgroundPadding);
            setPadding(backgroundPadding.left, backgroundPadding.top, backgroundPadding.right, backgroundPadding.bottom);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The enabled state is pushed to the field and to both buttons as well.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Estimates a wrap-content width by measuring at most five rows rather than all of them: a
     * window of up to three around the selected row, plus the first and last rows. With 10 items
     * and selection 5, start=5, end=8, start2=5, count3=5, and the loop measures 5, 6, 7, then 0
     * and 9. With selection 8, start2 backs up to 7 so three rows remain, giving 7, 8, 9 and then
     * 0.
     */
    private int measureContentWidth() {
        if (adapter == null) {
            return 0;
        }
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int start = Math.max(0, selectedPosition);
        final int end = Math.min(adapter.getCount(), start + 3);
        final int start2 = Math.max(0, start - (3 - (end - start)));
        final int count = end - start2;
        final int count2 = start2 > 0 ? count + 1 : count;
        final int count3 = end < adapter.getCount() ? count2 + 1 : count2;
        int tmpStart = start2;
        int tmpEnd = end;

        // Once the window is used up, the first extra pass jumps to row 0 when the window didn't
        // start there, and any later pass uses the last row.
        for (int i = 0; i < count3; i++) {
            int position = i + tmpStart;
            if (position >= tmpEnd) {
                if (tmpStart > 0) {
                    tmpStart = 0;
                    tmpEnd = 0;
                    position = 0;
                } else {
                    position = adapter.getCount() - 1;
                }
            }
            final int positionType = adapter.getItemViewType(position);
            // A view is reused as convertView only for a row of the same view type; a type change
            // drops it.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            itemView = adapter.getView(position, itemView, this);
            // Detached rows get wrap-content params before they are measured.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // UNSPECIFIED specs let each row report its natural width.
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            final int itemWidth = itemView.getMeasuredWidth();

            maxWidth = Math.max(maxWidth, itemWidth);
        }

        return maxWidth;
    }

    /**
     * Places a visible button against layoutRect's right edge and shrinks layoutRect by its width,
     * so each call stacks the next button further left.
     */
    private void layoutButton(View button) {
        if (button.getVisibility() != View.GONE) {
            button.layout(layoutRect.right - button.getMeasuredWidth(), layoutRect.top, layoutRect.right,
                    layoutRect.top + button.getMeasuredHeight());
            layoutRect.right -= button.getMeasuredWidth();
        }
    }

    /**
     * Extends touches on the chosen parent edges to this view through a delegate set on the
     * parent, which must be a View. A mask of 12 (left and right) stretches the hit rectangle from
     * x=0 to the parent's width while keeping this view's top and bottom.
     */
    private void updateTouchDelegate() {
        final View parent = (View) getParent();
        if (extendedTouchArea == 0) {
            parent.setTouchDelegate(null);
        } else {
            getHitRect(hitRect);
            // An all-zero hit rectangle is skipped; this runs on every layout, so a later pass can
            // set the delegate.
            if (hitRect.left == 0 && hitRect.top == 0 && hitRect.right == 0 && hitRect.bottom == 0) {
                return;
            }
            boolean needTouchDelegate = false;

            // flags: 4 = left, 1 = top, 8 = right, 2 = bottom
            if ((extendedTouchArea & 4) > 0) {
                hitRect.left = 0;
                needTouchDelegate = true;
            }
            if ((extendedTouchArea & 1) > 0) {
                hitRect.top = 0;
                needTouchDelegate = true;
            }
            if ((extendedTouchArea & 8) > 0) {
                hitRect.right = parent.getWidth();
                needTouchDelegate = true;
            }
            if ((extendedTouchArea & 2) > 0) {
                hitRect.bottom = parent.getHeight();
                needTouchDelegate = true;
            }
            // A mask with none of the four bits leaves any delegate the parent already has.
            if (needTouchDelegate) {
                parent.setTouchDelegate(new ExpandedTouchDelegate(hitRect, this));
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int[] stateSet = getDrawableState();
            // The state color only chooses a tint: 0 clears it, otherwise it is compared with the
            // three source colors in order, so if the normal and activated colors are equal the
            // normal filter wins.
            int textColor = textColors.getColorForState(stateSet, 0);

            if (textColor == 0) {
                getBackground().clearColorFilter();
            } else if (textColor == normalColor) {
                getBackground().setColorFilter(normalFilter);
            } else if (textColor == activatedColor) {
                getBackground().setColorFilter(activatedFilter);
            } else if (textColor == normalFilterColor) {
                getBackground().setColorFilter(disabledFilter);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState ss = new SavedState(super.onSaveInstanceState());
        // Only the text is saved; the selected index is rebuilt from it on restore.
        ss.text = editText.getText().toString();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Without an adapter the text can't be mapped to an item, so it is dropped; restoring goes
        // through setSelection and so notifies the listener if the selection changes.
        if (adapter != null) {
            setSelection(ss.text);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against this view's own specs; super.onMeasure then sizes this
        // view from the specs and its minimum size, not from the children.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // layoutRect starts as the padded content area in local coordinates; layoutButton takes
        // button widths off its right edge and the field gets the rest. For example, width 300
        // with no padding and two 40-pixel buttons puts plus at 260 to 300, minus at 220 to 260
        // and the field at 0 to 220.
        layoutRect.left = getPaddingLeft();
        layoutRect.top = getPaddingTop();
        layoutRect.right = right - left - getPaddingRight();
        layoutRect.bottom = bottom - top - getPaddingBottom();
        layoutButton(plusButton);
        layoutButton(minusButton);
        editText.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
        // Done after layout because the hit rectangle depends on this view's new bounds.
        updateTouchDelegate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissed so the popup doesn't stay on screen after this view leaves its window.
        popupWindow.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        // If a click listener set on this view takes the click, no drop-down opens; otherwise the
        // click is always reported as handled.
        boolean handled = super.performClick();
        if (!handled) {
            handled = true;

            if (!popupWindow.isShowing()) {
                // The visible frame is read once, before the keyboard is hidden, and later opens
                // reuse it.
                if (visibleFrame == null) {
                    visibleFrame = new Rect();
                    getWindowVisibleDisplayFrame(visibleFrame);
                }
                // Keyboard hiding is requested first; its result callback may later grow the popup
                // if the frame was measured with the keyboard up.
                dismissKeyboard();
                showDropDown();
            }
        }

        return handled;
    }

    private void showDropDown() {
        if (adapter == null) {
            return;
        }

        // Commits text typed into the focused field so that selectedPosition, which is used to
        // scroll the list, matches it.
        if (editText.hasFocus()) {
            setSelection(editText.getText());
        }

        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // Setting the same adapter again resets the list before it is scrolled.
        listView.setAdapter(listView.getAdapter());
        // The offset puts the selected row at this view's own height on screen: for a view at
        // screen y=500, a frame top of 50 and 10 pixels of top background padding, the row sits
        // 440 pixels below the list's top.
        listView.setSelectionFromTop(selectedPosition, loc[1] - getListViewTopOffset());

        // With MATCH_PARENT the list takes this view's content width; for example, width 300 with
        // 10 pixels of padding on each side gives 280, which is raised to 320 if dropDownMinWidth
        // is 320 and then becomes 336 with 8 pixels of background padding on each side.
        int dropDownWidth;
        switch (minDropDownWidth) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                dropDownWidth = measureContentWidth();
                break;
            case ViewGroup.LayoutParams.MATCH_PARENT:
                dropDownWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                break;
            default:
                dropDownWidth = minDropDownWidth;
        }

        dropDownWidth = Math.max(dropDownWidth, dropDownMinWidth);
        Rect bg = new Rect();
        popupWindow.getBackground().getPadding(bg);
        // Background padding is added so the list content, not the frame, gets the computed width.
        dropDownWidth += bg.left + bg.right;
        popupWindow.setWidth(dropDownWidth);
        // The popup fills the visible frame's height from its top; the list is scrolled rather
        // than the popup being moved.
        popupWindow.setHeight(visibleFrame.bottom - visibleFrame.top);

        onBeforeShow();

        // x subtracts the background's left padding so the list content, not the popup frame,
        // starts at the position computed from the frame and this view.
        popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, visibleFrame.left + loc[0] - bg.left, visibleFrame.top);
    }

    /**
     * Hook for subclasses, run after the popup is sized and before it is shown.
     */
    protected void onBeforeShow() {
    }

    /**
     * Asks the input method to hide the keyboard. When it reports RESULT_HIDDEN while the popup is
     * up, a frame bottom short of the display height is moved down to it and the popup is resized,
     * because the frame was captured with the keyboard showing. The display metrics are fetched
     * once and then cached.
     */
    private void dismissKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0,
                new ResultReceiver(getHandler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == InputMethodManager.RESULT_HIDDEN && popupWindow.isShowing()) {
                            if (displayMetrics == null) {
                                displayMetrics = new DisplayMetrics();
                                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                                        .getDefaultDisplay().getMetrics(displayMetrics);
                            }

                            if (visibleFrame.bottom < displayMetrics.heightPixels) {
                                visibleFrame.bottom = displayMetrics.heightPixels;
                                // MATCH_PARENT is -1, which update treats as keeping the current
                                // width, so only the height changes.
                                popupWindow.update(LayoutParams.MATCH_PARENT,
                                        visibleFrame.bottom - visibleFrame.top);
                            }
                        }
                    }
                });
    }

    private void notifyItemSelected() {
        if (onSelectionListener != null) {
            onSelectionListener.onItemSelected(this, selectedPosition);
        }
    }

    /**
     * Maps text to an adapter position and shows that item's own text. Listeners are told only
     * when notifyListeners is set and the position or item text actually changed. Unmatched text
     * stays when allowArbitraryText is on, without changing selectedPosition; otherwise the field
     * reverts to the current item, or keeps the text if nothing is selected.
     */
    private void applySelection(CharSequence text, boolean notifyListeners) {
        if (adapter != null) {
            int position = adapter.getItemPosition(text);
            if (position != -1) {
                CharSequence itemText = adapter.getItemText(position);
                editText.setText(itemText);

                if (selectedPosition != position || !selectedText.equals(itemText)) {
                    selectedPosition = position;
                    selectedText = itemText;

                    if (notifyListeners) {
                        notifyItemSelected();
                    }
                }
            } else if (allowArbitraryText) {
                editText.setText(text);
            } else {
                AppLog.debug("Text = \"" + text + "\" can't be selected, because there is not data item for that.");

                if (selectedPosition != -1) {
                    editText.setText(adapter.getItemText(selectedPosition));
                }
            }
        } else {
            AppLog.debug("Adapter must be set before setSelection(CharSequence) is called on TwsSpinnerEditor");
        }
    }

    protected void onInitialize(Context context, AttributeSet attrs, int defStyleAttr, View popupView, ListView listView1) {
    }

    /**
     * Screen y where the list content starts: the top of the visible frame plus the popup
     * background's top padding; subclasses can override it for other popup layouts.
     */
    protected int getListViewTopOffset() {
        Rect bg = new Rect();
        popupWindow.getBackground().getPadding(bg);
        return visibleFrame.top + bg.top;
    }

    /**
     * getItemPosition returns -1 for text with no item, which applySelection treats as no match;
     * getInputType sets how the field accepts typing.
     */
    public interface EditorAdapter extends ListAdapter {
        int getInputType();

        int getItemPosition(CharSequence text);

        CharSequence getItemText(int position);
    }

    /**
     * Moves the data observer to the new adapter, which must not be null, and selects the first
     * item, or none if the adapter is empty, without notifying the listener. The input type and
     * the list content come from the same adapter.
     */
    public void setAdapter(T adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataSetObserver);

        selectedPosition = adapter.getCount() > 0 ? 0 : -1;

        if (selectedPosition != -1) {
            selectedText = adapter.getItemText(selectedPosition);
            editText.setText(selectedText);
        }

        editText.setInputType(this.adapter.getInputType());
        listView.setAdapter(adapter);
    }

    /**
     * Commits focused, typed text first, which may notify the listener, then returns the adapter
     * item, or null when nothing is selected.
     */
    public Object getSelection() {
        if (editText.hasFocus()) {
            setSelection(editText.getText());
        }
        return selectedPosition != -1 ? adapter.getItem(selectedPosition) : null;
    }

    public void setSelection(CharSequence text) {
        applySelection(text, true);
    }

    /**
     * Every public addView overload throws, which keeps the child set to the three views that
     * onLayout positions.
     */
    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView(View) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView(View, int, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    /**
     * Holds only the field text; the CREATOR rebuilds it from a Parcel in the order writeToParcel
     * wrote it, superclass state first.
     */
    private static class SavedState extends BaseSavedState {
        private String text = "";

        public SavedState(Parcel in) {
            super(in);
            text = in.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            CharSequence text;
            if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
                text = adapter.getItemText(selectedPosition);
            } else {
                selectedPosition = -1;
                text = "";
            }
            editText.setText(text);
            selectedText = text;
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            setSelection(editText.getText());
            // Returning false lets the default handling of the action go on.
            return false;
        }
    }

    private class FocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Leaving the field commits or reverts the typed text.
            if (!hasFocus) {
                setSelection(editText.getText());
            }
        }
    }

    private class StepClickListener implements View.OnClickListener {
        /**
         * Index change per click: -1 for plus, 1 for minus.
         */
        private final int offset;

        public StepClickListener(int offset) {
            this.offset = offset;
        }

        @Override
        public void onClick(View v) {
            // Needs at least two items, since stepping in a one-item list changes nothing.
            if (adapter != null && adapter.getCount() > 1) {
                if (editText.hasFocus()) {
                    // Typed text is committed silently so the step below sends only one
                    // notification.
                    applySelection(editText.getText(), false);
                }
                int tpos = selectedPosition + offset;
                // Guards a positive step against wrapping past Integer.MAX_VALUE; the clamp then
                // keeps the index in 0 to count-1, so from -1 with offset 1 it goes to 0, and at 0
                // with offset -1 it stays at 0.
                if (offset > 0 && tpos < selectedPosition) tpos = Integer.MAX_VALUE;
                selectedPosition = Math.max(Math.min(tpos, adapter.getCount() - 1), 0);
                selectedText = adapter.getItemText(selectedPosition);
                editText.setText(selectedText);

                // The listener is told even when clamping left the index unchanged.
                notifyItemSelected();
            }
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selects by the clicked row's text, so the adapter's text lookup decides the final
            // position.
            setSelection(adapter.getItemText(position));
            popupWindow.dismiss();
        }
    }
}
