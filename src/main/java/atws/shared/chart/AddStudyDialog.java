/*
 * Shows a bottom-sheet picker from which the user adds a chart study, either by browsing study
 * groups or from one flat, filterable, name-sorted list. The dialog owns a DialogController that
 * snapshots StudyManager.groups, builds one ItemViewHolder row per group or study in a scroll
 * container, and switches between three screens with slide animations. Row taps go back to the
 * controller. A group row opens that group's studies. A study row either opens a dialog on the
 * owning activity or adds a selected copy of the study to StudyManager and closes. A FilterWatcher
 * on the text field hides rows whose name or key lacks the typed text.
 */
package atws.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.ui.AnimationAdapter;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.UiUtils;
import chart.Study;
import chart.StudyGroup;
import chart.StudyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddStudyDialog extends BottomSheetDialog {

    /**
     * Orders studies by name, putting a null or empty name before any other. Non-empty names use
     * String.compareTo, which is case-sensitive, so 'MACD' sorts before 'ema'.
     */
    private static final Comparator<Study> studyComparator = new Comparator<Study>() {
        @Override
        public int compare(final Study lhs, final Study rhs) {
            if (lhs.getName() == rhs.getName()) {
                return 0;
            }
            if (AppLog.isNullOrEmpty(lhs.getName())) {
                return -1;
            }
            if (AppLog.isNullOrEmpty(rhs.getName())) {
                return 1;
            }
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    /**
     * Replaced as a whole by initController; all screen state lives here, which is why
     * onBackPressed reads its mode.
     */
    private DialogController controller;

    /**
     * GROUPS lists group rows, ALL_STUDIES lists every study from all groups with the filter field
     * shown, and SELECTED_GROUP lists the studies of one opened group.
     */
    private enum Mode {
        GROUPS, ALL_STUDIES, SELECTED_GROUP
    }

    /**
     * isDark only picks the dialog theme; contextKey is stamped onto every study added from this
     * dialog.
     */
    public AddStudyDialog(final Activity owner,
                          final String contextKey, boolean isDark) {
        super(owner, isDark ? AppResources.StyleIds.ChartDialogDark : AppResources.StyleIds.ChartDialog);
        setOwnerActivity(owner);

        // The controller finds its views and fills the first screen on this tree before it is set
        // as the dialog content.
        final View rootView = getLayoutInflater().inflate(AppResources.LayoutIds.studies_add_dialog, null);
        initController(rootView, contextKey);
        setContentView(rootView);
        ChartDataModel.setupDialogView(rootView);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Builds a fresh controller on the same root view, which resets the screen to the first mode
     * and clears the filter text. The old controller's watcher is detached first; otherwise both
     * watchers would stay on the same EditText and the stale one would keep filtering the old
     * controller's rows.
     */
    protected void initController(final View rootView, final String contextKey) {
        if (controller != null) {
            controller.filterEditor.removeTextChangedListener(controller.filterWatcher);
        }
        controller = new DialogController(this, rootView, contextKey);
    }

    @Override
    public void onBackPressed() {
        if (controller.mode == Mode.SELECTED_GROUP) {
            controller.onBackLink();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Holds the views, animations and current Mode for one lifetime of the dialog content; every
     * screen change goes through switchMode, which rebuilds the row list.
     */
    private static final class DialogController {
        private final String contextKey;
        private final AddStudyDialog dialog;
        private final ViewGroup studiesHolder;
        private final EditText filterEditor;
        private final NestedScrollView scrollView;
        /**
         * Built with this controller, so the watcher always filters this controller's itemHolders.
         */
        private final FilterWatcher filterWatcher = new FilterWatcher(this);
        /**
         * Cleared and refilled together with studiesHolder's children in fillList, so each holder
         * belongs to a row currently shown.
         */
        private final List<ItemViewHolder<?>> itemHolders = new ArrayList<>();
        private final TwsToolbar toolbar;
        private final TextView rightCommand;
        private final Animation slideLeftOut;
        private final Animation slideLeftIn;
        private final Animation slideRightOut;
        private final Animation slideRightIn;
        private Mode mode = Mode.GROUPS;


        /**
         * Computed once; decides the start screen and whether the toolbar's right command is ever
         * shown.
         */
        private final boolean hasGroups;
        /**
         * Snapshot of copied groups, so groups added to StudyManager later don't appear until a
         * new controller is built.
         */
        private final List<StudyGroup> groups;
        private final View rootView;

        public DialogController(final AddStudyDialog dialog,
                                final View rootView,
                                final String contextKey) {
            this.dialog = dialog;
            this.contextKey = contextKey;
            this.rootView = rootView;

            // Both must be ready before switchMode at the end of the constructor fills the first
            // screen.
            hasGroups = hasGroups();
            groups = buildGroups();

            filterEditor = (EditText) rootView.findViewById(AppResources.ViewIds.studies_filter_editor);
            // Cleared before the watcher is attached, so this reset triggers no filtering.
            filterEditor.setText("");
            // The same watcher also serves as the enter-key handler for the field.
            UiUtils.setEnterKeyAction(filterEditor, filterWatcher, AppResources.ViewIds.studies_filter_editor, null);
            filterEditor.addTextChangedListener(filterWatcher);

            toolbar = (TwsToolbar) rootView.findViewById(AppResources.ViewIds.window_title);
            toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackLink();
                }
            });
            rightCommand = (TextView) rootView.findViewById(AppResources.ViewIds.right_cmd_txt);
            rightCommand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRightLink();
                }
            });

            // All four slides are set to 200 ms; an out slide and an in slide run back to back, so
            // a full screen change takes about 400 ms.
            slideLeftOut = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimationIds.slide_left_out);
            slideLeftOut.setDuration(200);
            slideLeftIn = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimationIds.slide_left_in);
            slideLeftIn.setDuration(200);
            slideRightOut = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimationIds.slide_right_out);
            slideRightOut.setDuration(200);
            slideRightIn = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimationIds.slide_right_in);
            slideRightIn.setDuration(200);

            studiesHolder = (ViewGroup) rootView.findViewById(AppResources.ViewIds.studies_holder);
            scrollView = (NestedScrollView) rootView.findViewById(AppResources.ViewIds.scroll);

            // If no group carries an id, the group screen is skipped and the flat list is shown
            // directly.
            switchMode(hasGroups
                    ? Mode.GROUPS
                    : Mode.ALL_STUDIES, null);
        }

        /**
         * Mode must be set before fillList, which reads it to pick rows, title and toggle
         * visibility; the scroll is reset because the new list reuses the same scroll view.
         */
        private void switchMode(final Mode newMode, final StudyGroup group) {
            mode = newMode;
            fillList(group);
            scrollView.scrollTo(0, 0);
        }

        /**
         * The right command toggles between group and flat views; fillList hides it in
         * SELECTED_GROUP, so the else branch only logs.
         */
        private void onRightLink() {
            if (mode == Mode.ALL_STUDIES) {
                switchMode(Mode.GROUPS, null);
            } else if (mode == Mode.GROUPS) {
                switchMode(Mode.ALL_STUDIES, null);
            } else {
                AppLog.logAlert(
                        String.format(
                                "AddStudyDialog - ignoring 'Right' link pressing since wrong mode '%s'", mode));
            }
        }

        /**
         * From either top-level screen this closes the dialog. From a group's study list it
         * disables the navigation button so a second tap can't start another transition, slides
         * the old list out to the right, then swaps to GROUPS as the slide-in starts so the new
         * rows move in; fillList re-enables the button.
         */
        private void onBackLink() {
            if (mode == Mode.ALL_STUDIES
                    || mode == Mode.GROUPS) {
                dialog.dismiss();

            } else if (mode == Mode.SELECTED_GROUP) {
                toolbar.getNavigationView().setClickable(false);
                // Setting a new listener replaces the one left by any earlier back transition on
                // the same shared Animation.
                slideRightOut.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        slideRightIn.setAnimationListener(new AnimationAdapter() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                switchMode(Mode.GROUPS, null);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        studiesHolder.startAnimation(slideRightIn);
                    }
                });
                studiesHolder.startAnimation(slideRightOut);
            } else {
                AppLog.logAlert(
                        String.format(
                                "AddStudyDialog - ignoring 'Back' link pressing since wrong mode '%s'", mode));
            }
        }

        /**
         * True when at least one group has a non-null, non-empty id; groups without an id are
         * ignored for this test but still kept by buildGroups.
         */
        private static boolean hasGroups() {
            final List<StudyGroup> groupsWithoutAll = new ArrayList<>();
            for(final StudyGroup group : StudyManager.groups) {
                if (AppLog.isNullOrEmpty(group.getGroupId())) {
                    continue;
                }
                groupsWithoutAll.add(group);
            }
            return !groupsWithoutAll.isEmpty();
        }

        /**
         * Copies each group's id and name into a new StudyGroup holding only studies whose chart
         * type is at most StudyManager.separateChartType; a group left with no studies is still
         * listed.
         */
        private static List<StudyGroup> buildGroups() {
            final List<StudyGroup> result = new ArrayList<>();
            for (final StudyGroup group : StudyManager.groups) {
                final StudyGroup modGroup = new StudyGroup(group.getGroupId(), group.getGroupName());
                result.add(modGroup);
                for (final Study study : group.getStudies()) {
                    if (study.getChartType() <= StudyManager.separateChartType) {
                        modGroup.addStudy(study);
                    }
                }
            }
            return result;
        }

        /**
         * A null group means all groups: studies are merged into a set so one study listed in two
         * groups appears once, as decided by Study's equals and hashCode, then sorted by
         * studyComparator. A non-null group stops at the first equal group in the snapshot; no
         * match yields an empty list.
         */
        private List<Study> studiesIn(final StudyGroup group) {
            final Set<Study> set = new HashSet<>();
            for (final StudyGroup g : groups) {
                if (group == null || group.equals(g)) {
                    set.addAll(g.getStudies());
                    if (group != null) {
                        break;
                    }
                }
            }
            final List<Study> result = new ArrayList<>();
            if (!set.isEmpty()) {
                result.addAll(set);
                Collections.sort(result, studyComparator);
            }
            return result;
        }

        /**
         * Discards every row and holder, then rebuilds rows for the current mode from the
         * snapshot. The right command is shown only on the two top-level screens and only if
         * groups exist; the filter field only in ALL_STUDIES.
         */
        protected void fillList(final StudyGroup selectedGroup) {
            final LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
            studiesHolder.removeAllViews();
            itemHolders.clear();

            final boolean showRightCmd = hasGroups && (mode == Mode.GROUPS || mode == Mode.ALL_STUDIES);
            rightCommand.setVisibility(showRightCmd ? View.VISIBLE : View.GONE);
            rightCommand.setClickable(showRightCmd);
            // Re-enables the navigation button that a slide transition disables when it starts.
            toolbar.getNavigationView().setClickable(true);

            filterEditor.setVisibility(mode == Mode.ALL_STUDIES ? View.VISIBLE : View.GONE);

            List<?> content = null;
            if (mode == Mode.GROUPS) {
                content = groups;
                for (final StudyGroup group : groups) {
                    final View item = inflater.inflate(AppResources.LayoutIds.studies_add_dialog_item, studiesHolder, false);
                    studiesHolder.addView(item);
                    itemHolders.add(new GroupItemHolder(item, group, this));
                }
                toolbar.setTitleText(AppResources.getString(AppResources.StringIds.SELECT_GROUP));
                // On the group screen the toggle leads to the flat sorted list; on the flat list
                // it leads back to groups.
                rightCommand.setText(AppResources.StringIds.SORTED);

            } else if (mode == Mode.ALL_STUDIES) {
                content = studiesIn(null);
                for (final Study study : (List<Study>) content) {
                    final View item = inflater.inflate(AppResources.LayoutIds.studies_add_dialog_item, studiesHolder, false);
                    studiesHolder.addView(item);
                    itemHolders.add(new StudyItemHolder(item, study, this));
                }
                toolbar.setTitleText(AppResources.getString(AppResources.StringIds.SELECT_STUDY));
                rightCommand.setText(AppResources.StringIds.GROUPS);
                // Reapplies the text still held by the watcher to the new rows, since a rebuild
                // shows every row again.
                filterWatcher.notifyItems();

            } else if (mode == Mode.SELECTED_GROUP) {
                if (selectedGroup != null) {
                    content = studiesIn(selectedGroup);
                    for (final Study study : (List<Study>) content) {
                        final View item = inflater.inflate(AppResources.LayoutIds.studies_add_dialog_item, studiesHolder, false);
                        studiesHolder.addView(item);
                        itemHolders.add(new StudyItemHolder(item, study, this));
                    }
                    toolbar.setTitleText(AppResources.getString(AppResources.StringIds.SELECT_STUDY));
                } else {
                    AppLog.logAlert("AddStudyDialog - failed to fill studies for selected group since group is null. ");
                }
            }

            if (Control.isAuthenticating()) {
                AppLog.logWithFlag(String.format("AddStudyDialog - filling studies modode='%s', selectedGroup='%s', content %s", mode, selectedGroup, content), true);
            }
        }

        /**
         * Studies with service ids are not added directly: the owner activity, or the current
         * activity if the dialog has none, shows managed dialog 86 with the study name and service
         * ids in the bundle. For other studies a copy is marked selected, tagged with contextKey
         * and added; the controller is rebuilt before dismiss so the next show starts on the first
         * screen with an empty filter.
         */
        public void onStudyClicked(final Study study) {
            if (!AppLog.isNullOrEmpty(study.getServiceIds())) {
                final Bundle bundle = new Bundle();
                bundle.putString("atws.study.name", study.getName());
                bundle.putString("atws.study.service_ids", study.getServiceIds());

                Activity activity = dialog.getOwnerActivity();
                if (activity == null) {
                    activity = Providers.getCurrentActivity();
                }

                if (activity != null) {
                    activity.showDialog(86, bundle);
                } else {
                    AppLog.logAlert("AddStudyDialog - failed to open study - subscription dialog since no Activity found");
                }
            } else {
                final Study copy = study.copy();
                copy.setSelected(true);
                copy.setContextKey(contextKey);
                StudyManager.addSelected(copy);
                dialog.initController(rootView, contextKey);
                dialog.dismiss();
            }
        }

        /**
         * Mirror of the back transition: slides the group list out to the left and fills the
         * chosen group's studies as the slide-in starts, with the navigation button disabled until
         * fillList re-enables it.
         */
        public void openGroup(final StudyGroup group) {
            toolbar.getNavigationView().setClickable(false);
            slideLeftOut.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    slideLeftIn.setAnimationListener(new AnimationAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            switchMode(Mode.SELECTED_GROUP, group);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    studiesHolder.startAnimation(slideLeftIn);
                }
            });
            studiesHolder.startAnimation(slideLeftOut);
        }
    }

    /**
     * Binds one row view to a group or study: a click passes the bound item to onSelect, and
     * filter shows or hides the row.
     */
    private static abstract class ItemViewHolder<T> {
        private final T item;
        private final View itemView;
        /**
         * Captured on the first non-empty filter rather than in the constructor, because subclass
         * constructors set the row text only after this constructor returns.
         */
        private String cachedName;
        protected final DialogController controller;
        protected final TextView nameView;

        ItemViewHolder(View view, T item, DialogController controller) {
            this.item = item;
            this.itemView = view;
            this.controller = controller;

            nameView = (TextView) view.findViewById(AppResources.ViewIds.study_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelect(item);
                }
            });
        }

        abstract void onSelect(final T earlyItem);

        abstract boolean matches(final String filter);

        /**
         * An empty or null filter shows the row. Otherwise filter and row text are upper-cased, so
         * typing 'rsi' matches a row 'RSI'; if the row text doesn't contain it, the subclass's
         * matches gets the upper-cased filter as a second chance.
         */
        private void filter(final String filter) {
            if (AppLog.isNullOrEmpty(filter)) {
                if (itemView.getVisibility() != View.VISIBLE) {
                    itemView.setVisibility(View.VISIBLE);
                }
            } else {
                if (AppLog.isNullOrEmpty(cachedName)) {
                    cachedName = nameView.getText().toString().toUpperCase();
                }

                final String filterUpper = filter.toUpperCase();
                boolean matches = cachedName.contains(filterUpper);
                if (!matches) {
                    matches = matches(filterUpper);
                }
                itemView.setVisibility(matches ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Study row whose filter also matches against the study's key, not only its shown name.
     */
    private static class StudyItemHolder extends ItemViewHolder<Study> {
        private final String upperName;

        @Override
        boolean matches(String filter) {
            return upperName.contains(filter);
        }

        public StudyItemHolder(View view, Study study, DialogController controller) {
            super(view, study, controller);

            nameView.setText(study.getName());
            upperName = study.getKey().toUpperCase();

            // Studies with service ids get a separate text color, marking the rows whose click
            // opens a dialog rather than adding the study.
            if (AppLog.isNotNullOrEmpty(study.getServiceIds())) {
                nameView.setTextColor(
                        nameView.getResources().getColor(AppResources.ColorIds.study_dlg_sudy_subscribe_text));
            }
        }

        @Override
        void onSelect(Study earlyItem) {
            controller.onStudyClicked(earlyItem);
        }
    }

    private static class GroupItemHolder extends ItemViewHolder<StudyGroup> {

        public GroupItemHolder(View view, StudyGroup group, DialogController controller) {
            super(view, group, controller);
            nameView.setText(group.getGroupName());
        }

        @Override
        void onSelect(StudyGroup group) {
            controller.openGroup(group);
        }

        /**
         * Groups are filtered on their shown name only.
         */
        @Override
        boolean matches(String filter) {
            return false;
        }
    }

    /**
     * Keeps the last trimmed filter text and pushes it to every holder of its controller whenever
     * it changes.
     */
    private static class FilterWatcher extends SimpleTextWatcher implements UiUtils.EditorActionHandler {
        private String filterText;
        private final DialogController controller;

        FilterWatcher(DialogController controller) {
            this.controller = controller;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so adding trailing spaces yields the same filter and no refilter.
            final String filter = AppLog.emptyIfNull(s.toString()).trim();
            if (!AppLog.equalsIgnoreEmpty(filterText, filter)) {
                filterText = filter;
                notifyItems();
            }
        }

        /**
         * Also called by fillList right after a rebuild; filterText is null until the first edit,
         * which filter treats as showing every row.
         */
        private void notifyItems() {
            for (final ItemViewHolder holder : controller.itemHolders) {
                holder.filter(filterText);
            }
        }

        @Override
        public void onEditorAction2(EditText v) {
        }
    }
}
