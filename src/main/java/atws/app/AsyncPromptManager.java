/*
 * Queues prompts that arrive asynchronously and shows the most recently queued one as a
 * suppressible dialog on whichever activity calls showPending. An accepted prompt is appended to
 * pendingPrompts with a false checkbox flag and an empty state bundle, and then the login
 * subscription is asked to refresh its views. showPending compares the last queued prompt with the
 * open dialog by key and replaces the dialog only when they differ. pause saves the open dialog's
 * checkbox and instance state under its key for a later showPending. Choosing an option sends a
 * PromptRequest reply on a worker thread, closes the dialog, drops the prompt from the queue and
 * triggers another refresh.
 */
package atws.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import account.Account;

import app.control.Control;

import app.core.AppLog;

import app.prompt.PromptRequest;

import atws.shared.activity.closeallpositions.ManualOrderTimeControl;

import atws.shared.activity.orderparam.AbstractConfirmDialogBuilder;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderModeInfo;

import atws.shared.app.WorkerThread;

import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.dialogs.SuppressibleDialog;

import bulletins.ErrorMessageListener;

import com.connection.connect.OutgoingMessage;

import handlers.MessageListener;

import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AsyncPromptManager implements ErrorMessageListener {
    /**
     * Passed as the flag to every received, shown, not-shown and closed log call in this class.
     */
    private static boolean logEnabled = true;

    /**
     * Set by showPrompt and cleared by pause; its option key is compared with a request's message
     * id to tell which queued prompt is on screen.
     */
    private SuppressibleDialog currentPrompt;
    /**
     * Also serves as the lock for promptFlags and promptStates, so all three are updated together.
     */
    final private List<PromptRequest> pendingPrompts = new ArrayList<>();
    /**
     * Checkbox state per message id, recorded by pause and passed to showPrompt as suppressShow
     * when that prompt is shown again.
     */
    final private Map<String,Boolean> promptFlags = new HashMap<>();
    /**
     * Saved dialog instance state per message id; only OptionFieldPrompt reads it, to restore the
     * chosen option and entered time.
     */
    final private Map<String,Bundle> promptStates = new HashMap<>();
    final private LoginSubscription listener;

    AsyncPromptManager( LoginSubscription listener ) {
        this.listener = listener;
    }

    /**
     * Returns the dialog already built by showPrompt rather than building one; null when pause has
     * run since.
     */
    public SuppressibleDialog createDialog() {
        return currentPrompt;
    }

    /**
     * The prompts waiting to be shown, as a copy.
     */
    public List<PromptRequest> getPendingPrompts() {
        synchronized (pendingPrompts) {
            return new ArrayList<>(pendingPrompts);
        }
    }

    /**
     * Clears the queue and all per-prompt state. The currently shown dialog is left open until
     * showPending runs and finds an empty queue.
     */
    public void reset() {
        synchronized (pendingPrompts) {
            pendingPrompts.clear();
            promptFlags.clear();
            promptStates.clear();
        }
        listener.showPendingAlerts();
    }

    /**
     * Removes only the first queued prompt whose id matches, along with its flag and state; a null
     * id or an id not in the queue changes nothing.
     */
    private void removePrompt( String id ) {
        if ( id != null ) {
            synchronized (pendingPrompts) {
                for ( Iterator<PromptRequest> i = pendingPrompts.iterator(); i.hasNext(); ) {
                    if ( AppLog.areEqual( i.next().getMessageId(), id ) ) {
                        promptFlags.remove( id );
                        promptStates.remove( id );
                        i.remove();
                        break;
                    }
                }
            }
        }
    }

    public void pause( Activity activity ) {
        // 145 is the same dialog id that showPrompt passes to createDialog, so this removes the
        // prompt dialog the activity is tracking.
        activity.removeDialog( 145 );
        synchronized (pendingPrompts) {
            if ( currentPrompt != null ) {
                promptFlags.put( currentPrompt.getOptionKey(), currentPrompt.isChecked() );
                promptStates.put( currentPrompt.getOptionKey(), currentPrompt.onSaveInstanceState() );
            }
        }
        currentPrompt = null;
    }

    /**
     * Runs on each view refresh; when the last queued prompt already matches the open dialog
     * nothing is rebuilt, so repeated refreshes keep one dialog.
     */
    public void showPending( Activity activity ) {
        Boolean canSuppress = null;
        PromptRequest request = null;
        synchronized (pendingPrompts) {
            int size = pendingPrompts.size();
            if ( size > 0 ) {
                request = pendingPrompts.get( size - 1 );
                if ( request != null ) {
                    // A missing flag, for example after reset, comes back null and is treated as
                    // false below.
                    canSuppress = promptFlags.get( request.getMessageId() );
                }
            }
        }
        if ( request != null ) {
            if ( !isSamePrompt( currentPrompt, request ) ) {
                pause( activity );
                showPrompt( activity, request, canSuppress != null && canSuppress );
            }
        } else if ( currentPrompt != null ) {
            pause( activity );
        }
    }

    @Override
    public void onPromptReceived( final PromptRequest message ) {
        String id = message.getMessageId();
        AppLog.logWithFlag( "Async prompt received, id=" + id, logEnabled);

        boolean acceptMessage = false;
        synchronized (pendingPrompts) {
            // ignore the message if it's already suppressed
            acceptMessage = canShowPrompt(message);
            if ( acceptMessage ) {
                pendingPrompts.add(message);
                promptFlags.put(message.getMessageId(), false);
                promptStates.put(message.getMessageId(), new Bundle());
            }
        }

        // update all views with new alerts and prompts
        if ( acceptMessage ) {
            // Accepted prompts are not shown from here. The listener refreshes views, which later
            // call showPending on an activity.
            listener.showPendingAlerts();
            AppLog.logWithFlag("Async prompt shown, id=" + id, logEnabled);
        } else {
            AppLog.logWithFlag("Async prompt not shown, id=" + id, logEnabled);
        }
    }

    /**
     * Rejects a request that has options and whose id is permanently suppressed, or one already
     * shown in the open dialog; a request without options is accepted even when its id is
     * suppressed.
     */
    private boolean canShowPrompt( PromptRequest request ) {
        String id = request.getMessageId();
        return  !( request.hasOptions() && AbstractSuppressibleDialog.isPermanentlySuppressedKey( id ) )
                && !isSamePrompt( currentPrompt, request );
    }

    private void showPrompt( Activity activity, PromptRequest request, boolean suppressShow ) {
        // An empty option array gives a plain prompt that replies at once; otherwise the prompt
        // can open an extra time field for some options.
        BasePrompt prompt = AppLog.isNullOrEmpty( request.getOptionArray() )
                            ? createBasePrompt( activity, request )
                            : createOptionFieldPrompt( activity, request );
        currentPrompt = prompt.createDialog( activity, 145, suppressShow );
        currentPrompt.show();
    }

    private BasePrompt createBasePrompt( Activity activity, PromptRequest request ) {
        return new BasePrompt( activity, request );
    }

    private OptionFieldPrompt createOptionFieldPrompt( Activity activity, PromptRequest request ) {
        synchronized (pendingPrompts) {
            return new OptionFieldPrompt( activity, request, promptStates.get( request.getMessageId() ) );
        }
    }

    /**
     * Both keys must be non-empty and equal, so with no dialog open every request counts as
     * different.
     */
    private static boolean isSamePrompt( SuppressibleDialog dialog, PromptRequest request ) {
        String dialogKey = dialog != null ? dialog.getOptionKey() : null;
        String promptKey = request != null ? request.getMessageId() : null;
        return AppLog.isNotEmpty( dialogKey ) && AppLog.isNotEmpty( promptKey ) && AppLog.areEqual( dialogKey, promptKey );
    }

    /**
     * Options that the request reports as available open a manual time field instead of replying;
     * the reply is sent from the field's next button.
     */
    private class OptionFieldPrompt extends BasePrompt {

        private String selectedOption;
        private ManualOrderTimeControl manualOrderTimeController;
        private String manualOrderTime;
        /**
         * Fixed answers so the time control always treats the order as new and supports a manual
         * order time.
         */
        private final OrderModeInfo orderModeInfo = new OrderModeInfo() {
            @Override
            public boolean isNewOrder() {
                return true;
            }
            @Override
            public boolean isManualOrderTimeSupported() {
                return true;
            }
        };

        OptionFieldPrompt( Activity activity, PromptRequest promptRequest, Bundle salvStateBundle ) {
            super( activity, promptRequest );
            // The empty bundle stored on receipt leaves both fields null, so the dialog starts
            // without a selection.
            if ( !AppLog.isNullOrEmpty( salvStateBundle)) {
                this.selectedOption = salvStateBundle.getString("SELECTED_OPTION");
                this.manualOrderTime = salvStateBundle.getString("MANUAL_ORDER_TIME");
            }
        }

        @Override
        public SuppressibleDialog createDialog( final Activity activity, int activityDialogId, boolean suppressed ) {
            final SuppressibleDialog optionDialog = super.createDialogWithFlags( activity, activityDialogId, suppressed, true );
            // Keeps the dialog open after the first option click so the time field can be filled
            // in.
            optionDialog.setDismissOnClick( false );
            optionDialog.setStateListener( new SuppressibleDialog.StateListener() {
                @Override
                public void saveState( Bundle outState ) {
                    // Nothing is written until an option has opened the time control, so a restore
                    // before that leaves the selection empty.
                    if ( manualOrderTimeController != null ) {
                        outState.putString( "SELECTED_OPTION", OptionFieldPrompt.this.selectedOption );
                        outState.putString( "MANUAL_ORDER_TIME", OptionFieldPrompt.this.manualOrderTimeController.getMessage() );
                    }
                }
            } );
            // Re-opens the field for an option restored from saved state.
            if ( AppLog.isNotEmpty( this.selectedOption ) ) {
                showOptionField( optionDialog, this.selectedOption );
            }
            return optionDialog;
        }

        @Override
        protected void submitPromptResult( SuppressibleDialog dialog, String option ) {
            // Clicking the already selected available option again does nothing; options not
            // available reply immediately through BasePrompt.
            if ( this.prompt.isOptionAvailable( option ) ) {
                if ( !AppLog.areEqual( this.selectedOption, option ) ) {
                    showOptionField( dialog, option );
                }
            } else {
                super.submitPromptResult( dialog, option );
            }
        }

        private void showOptionField( final SuppressibleDialog dialog, String option ) {
            this.selectedOption = option;

            View optionField = dialog.findViewById( R.id.option_field_container );
            optionField.setVisibility(View.VISIBLE);

            View optionFieldNextButton = dialog.findViewById( R.id.option_field_next );
            optionFieldNextButton.setVisibility( View.VISIBLE );

            TextView optionFieldLabel = (TextView) dialog.findViewById( R.id.option_field_label );
            View manualOrderTimeContainer = dialog.findViewById( R.id.manual_order_time_container );
            // Created once per prompt object, so switching between available options keeps the
            // time already entered.
            if ( this.manualOrderTimeController == null ) {
                this.manualOrderTimeController = new ManualOrderTimeControl( this.orderModeInfo,
                                                                             this.activity,
                                                                             manualOrderTimeContainer,
                                                                             EditRow.ValueListener.NO_OP );
                String savedOrderTime = this.manualOrderTime;
                // With no saved time, the default comes from the manual order account for the
                // prompt's category.
                if ( savedOrderTime == null ) {
                    this.manualOrderTimeController.onAccountChanged( Account.getManualOrderAccount( this.prompt.getCategory() ) );
                } else {
                    this.manualOrderTimeController.setDateTime( savedOrderTime );
                }
            }
            int tagId = getOptionFieldTagId();
            // The label follows the tag parsed from the selected option's value; an unknown tag
            // leaves the label unchanged and only logs.
            if ( MessageFields.MANUAL_ORDER_TIME.getFixTagId() == tagId ) {
                optionFieldLabel.setText( R.string.MANUAL_ORDER_TIME );
            } else if ( MessageFields.MANUAL_CANCEL_TIME.getFixTagId() == tagId ) {
                optionFieldLabel.setText( R.string.MANUAL_CANCEL_TIME );
            } else {
                AppLog.logWarning( "Unknown fixtagId at additional option field data: " + tagId );
            }
            optionFieldNextButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    submitOption( dialog );
                }
            } );

            // apply special styling to the selected button
            ViewGroup optionButtonsContainer = dialog.getButtonContainer();
            // Each child of the button container is cast to Button; the one whose text equals the
            // option is dimmed to 0.6 alpha.
            for ( int i = 0, count = optionButtonsContainer.getChildCount(); i < count; i++ ) {
                Button optionButton = (Button) optionButtonsContainer.getChildAt( i );
                optionButton.setAlpha( option.equals( optionButton.getText().toString() ) ? 0.6f : 1.0f );
            }
        }

        private void submitOption( final SuppressibleDialog dialog ) {
            // The reply keeps the original key, session id and timestamp, carries the selected
            // option, and takes its flags from the dialog's checkbox.
            final PromptRequest request = new PromptRequest(
                super.getKey(),
                this.prompt.getSessionId(),
                this.prompt.getTimestamp(),
                this.selectedOption,
                super.computeFlags( (AbstractSuppressibleDialog) dialog ));
            Long orderTime = this.manualOrderTimeController.getTimeMillis();
            int tagId = getOptionFieldTagId();
            if ( MessageFields.MANUAL_ORDER_TIME.getFixTagId() == tagId ) {
                request.addField( MessageFields.MANUAL_ORDER_TIME.createField( orderTime ) );
            } else if ( MessageFields.MANUAL_CANCEL_TIME.getFixTagId() == tagId ) {
                request.addField( MessageFields.MANUAL_CANCEL_TIME.createField( orderTime ) );
            } else {
                AppLog.logWarning( "Unknown fixtagId at additional option field data: " + tagId );
            }
            // Marks the reply as carrying the extra time field added above, even when the tag was
            // unknown and no time field was added.
            request.addField( MessageFields.HAS_ADDITIONAL_OPTION_FIELD.createFlagField( true ) );
            // Sent off the calling thread; closePrompt runs right away without waiting for the
            // send.
            WorkerThread.getInstance().submit( new Runnable() {
                @Override
                public void run() {
                    Control.getInstance().sendMessage( (OutgoingMessage) request, (MessageListener) null );
                }
            } );
            closePrompt( dialog );
        }

        // the first comma separated value of the option field data is the fixtag id
        private int getOptionFieldTagId() {
            // The -1 limit keeps trailing empty parts. For a value "12,x", parts[0] is "12" and 12
            // is returned; an empty or non-numeric first part logs and returns 0, which matches
            // neither time tag.
            String[] parts = this.prompt.findOptionValue( this.selectedOption ).split( ",", -1 );
            int tagId = 0;
            try {
                tagId = Integer.parseInt( parts[0] );
            } catch ( NumberFormatException e ) {
                AppLog.logError( "Additional option field fixtag failed to parse: " + parts[0], e );
            }
            return tagId;
        }
    }

    /**
     * Every option replies straight away and closes the dialog; OptionFieldPrompt overrides this
     * for available options.
     */
    private class BasePrompt extends AbstractConfirmDialogBuilder {
        final Activity activity;
        final PromptRequest prompt;

        public BasePrompt( Activity activity, PromptRequest promptRequest ) {
            super( promptRequest );
            this.activity = activity;
            this.prompt = promptRequest;
        }

        @Override
        protected SuppressibleDialog.OptionListener createOptionListener( final SuppressibleDialog dialog ) {
            return new SuppressibleDialog.OptionListener() {
                @Override
                public void onOptionSelected( final String option ) {
                    submitPromptResult( dialog, option );
                }
            };
        }

        /**
         * The reply is built inside the worker task, so the flags are computed from the dialog
         * when the task runs, which may be after closePrompt.
         */
        protected void submitPromptResult( final SuppressibleDialog dialog, final String option ) {
            WorkerThread.getInstance().submit( new Runnable() {
                @Override
                public void run() {
                    Control.getInstance().sendMessage(
                            (OutgoingMessage) new PromptRequest(
                                    BasePrompt.super.getKey(),
                                    BasePrompt.this.prompt.getSessionId(),
                                    BasePrompt.this.prompt.getTimestamp(),
                                    option,
                                    BasePrompt.super.computeFlags( (AbstractSuppressibleDialog) dialog )),
                            (MessageListener) null );
                }
            } );
            closePrompt( dialog );
        }

        void closePrompt( SuppressibleDialog dialog ) {
            // pause must run before removePrompt: pause stores the dialog's flag and state under
            // its key, and removePrompt then deletes them; in the opposite order stale entries
            // would remain for the closed id.
            AsyncPromptManager.this.pause( this.activity );
            removePrompt( dialog.getOptionKey() );
            AppLog.logWithFlag( "Async prompt closed, id=" + dialog.getOptionKey(), logEnabled);
            // The refresh leads to showPending, which shows the next queued prompt if there is
            // one.
            listener.showPendingAlerts();
        }
    }
}
