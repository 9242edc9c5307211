/*
 * Adds ordered-list support to Html.fromHtml through a TagHandler that reacts to "ol" and "li"
 * tags and ignores every other tag. forIndent picks one of two subclasses by platform version.
 * Both mark where a list starts with a zero-length span at the end of the output. When the list
 * closes, both number the item spans that begin at or after that mark, counting from 1. The legacy
 * variant builds those item spans itself from "li" tags, while the newer one turns BulletSpans
 * already in the output into numbered spans.
 */
package atws.shared.ui;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import atws.shared.localization.AppResources.DimenIds;

import org.xml.sax.XMLReader;

public abstract class ListTagHandler implements Html.TagHandler {
        /**
         * Left margin in pixels handed to every NumberedMarginSpan this handler creates; the
         * constructor truncates a fractional value toward zero.
         */
        protected final int indent;

        /**
         * Zero-length placeholder recording the offset where the current "ol" began; closeList
         * removes it again.
         */
        private static class OrderedListMarker {
        }

        /**
         * Reads the ordered_list_intend dimension from the activity's resources as a pixel size
         * and builds the matching handler for it.
         */
        public static ListTagHandler forActivity( Activity activity ) {
            return forIndent( activity.getResources()
                    .getDimensionPixelSize( DimenIds.ordered_list_intend ) );
        }

        public static ListTagHandler forIndent( int indent ) {
            // API levels above M get the handler that replaces BulletSpans; M and below get the
            // one that builds item spans itself.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                return new NougatListTagHandler( indent );
            } else {
                return new LegacyListTagHandler( indent );
            }
        }

        private ListTagHandler( float indent ) {
            this.indent = (int) indent;
        }

        @Override
        public void handleTag( boolean opening, String tag, Editable output, XMLReader xmlReader ) {
            // Opening and closing tags are dispatched separately, tag names match
            // case-insensitively, and any tag other than "li" or "ol" is ignored.
            if (opening) {
                handleOpeningTag( tag, output );
                return;
            }
            handleClosingTag( tag, output );
        }

        private void handleOpeningTag( String tag, Editable output ) {
            if (tag.equalsIgnoreCase( "li" )) {
                openItem( output );
                return;
            }
            if (tag.equalsIgnoreCase( "ol" )) {
                openList( output );
            }
        }

        private void handleClosingTag( String tag, Editable output ) {
            if (tag.equalsIgnoreCase( "li" )) {
                closeItem( output );
                return;
            }
            if (tag.equalsIgnoreCase( "ol" )) {
                closeList( output );
            }
        }

        protected abstract void openItem( Editable output );

        protected abstract void closeItem( Editable output );

        protected abstract void openList( Editable output );

        protected abstract void closeList( Editable output );

        /**
         * Zero-length placeholder marking where the current "li" text begins, later swapped for a
         * NumberedMarginSpan by moveSpan.
         */
        private static class ListItemMarker {
        }

        /**
         * Returns the last span getSpans reports over the whole text, which the handlers treat as
         * the innermost open marker, or null when the text holds none of that kind.
         */
        private static <T> T findLastSpan( Spanned text, Class<T> kind ) {
            T[] spans = text.getSpans( 0, text.length(), kind );
            if (spans.length == 0) {
                return null;
            }
            return spans[spans.length - 1];
        }

        private static void insertMarker( Editable output, Object marker ) {
            // SPAN_MARK_MARK keeps a zero-length span at its offset when text is appended there,
            // so the marker keeps recording the start while the item or list text grows after it.
            int len = output.length();
            output.setSpan( marker, len, len, Spanned.SPAN_MARK_MARK );
        }

        /**
         * Replaces the last marker of spanType with span, covering from the marker's offset to the
         * current end; with no marker nothing happens, and an item with no text loses its marker
         * without getting a span.
         */
        private static void moveSpan( Editable output, Class spanType, Object span ) {
            Object opening = findLastSpan( output, spanType );
            if (opening != null) {
                int end = output.length();
                int start = output.getSpanStart( opening );
                output.removeSpan( opening );
                if (start != end) {
                    output.setSpan( span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                }
            }
        }

        /**
         * Counts trailing newlines and appends only the shortfall, so for example "a\n" with
         * atLeast 2 gets one more "\n". Empty output gets none, so a list at the very start has no
         * leading blank line.
         */
        private static void ensureNewlines( Editable output, int atLeast ) {
            int len = output.length();
            if (len == 0) {
                return;
            }
            int nl = 0;
            for (int i = len - 1;
                    i >= 0;
                    i--) {
                if (output.charAt( i ) != '\n') {
                    break;
                }
                nl++;
            }
            // When nl already reaches atLeast this is zero or negative, and the loop below appends
            // nothing.
            int itrlen = atLeast - nl;
            for (int i = 0;
                    i < itrlen;
                    i++) {
                output.append( "\n" );
            }
        }

        private static class LegacyListTagHandler extends ListTagHandler {
            private LegacyListTagHandler( int indent ) {
                super( indent );
            }

            @Override
            protected void openItem( Editable output ) {
                // The item starts on its own line, and the marker goes after that newline so the
                // item span does not cover it.
                ensureNewlines( output, 1 );
                insertMarker( output, new ListItemMarker() );
            }

            @Override
            protected void closeItem( Editable output ) {
                // Two trailing newlines leave a blank line after each item; the marker then
                // becomes a numbered span ending at the text end.
                ensureNewlines( output, 2 );
                moveSpan( output, ListItemMarker.class, new NumberedMarginSpan( this.indent ) );
            }

            @Override
            protected void openList( Editable output ) {
                insertMarker( output, new OrderedListMarker() );
            }

            @Override
            protected void closeList( Editable output ) {
                Object opening = findLastSpan( output, OrderedListMarker.class );
                if (opening != null) {
                    int start = output.getSpanStart( opening );
                    output.removeSpan( opening );
                    NumberedMarginSpan[] spans =
                            output.getSpans( 0, output.length(), NumberedMarginSpan.class );
                    // Scans backward until a NumberedMarginSpan starts before the list's opening
                    // offset; the spans after it belong to this list and are numbered 1, 2, … in
                    // array order. E.g. spans at 0, 10 and 20 with the list opened at 8: the scan
                    // stops at index 0, so 10 gets 1 and 20 gets 2.
                    int startIndex = spans.length - 1;
                    while (startIndex >= 0 && output.getSpanStart( spans[startIndex] ) >= start) {
                        startIndex--;
                    }
                    int number = 1;
                    int i = startIndex + 1;
                    while (i < spans.length) {
                        spans[i].setNumber( number );
                        number++;
                        i++;
                    }
                }
            }
        }

        private static class NougatListTagHandler extends ListTagHandler {
            private NougatListTagHandler( int indent ) {
                super( indent );
            }

            /**
             * Items get no span here; closeList works from the BulletSpans already in the output.
             */
            @Override // ListTagHandler
            protected void openItem( Editable output ) {
            }

            @Override // ListTagHandler
            protected void closeItem( Editable output ) {
            }

            @Override // ListTagHandler
            protected void openList( Editable output ) {
                ListTagHandler.insertMarker( output, new OrderedListMarker() );
            }

            @Override // ListTagHandler
            protected void closeList( Editable output ) {
                Object opening = ListTagHandler.findLastSpan( output, OrderedListMarker.class );
                if (opening != null) {
                    int start = output.getSpanStart( opening );
                    output.removeSpan( opening );
                    // replace the bullets of this list with numbered spans
                    BulletSpan[] spans = output.getSpans( 0, output.length(), BulletSpan.class );
                    // Same backward scan as the legacy closeList: bullets starting at or after the
                    // list's opening offset are this list's items.
                    int startIndex = spans.length - 1;
                    while (startIndex >= 0 && output.getSpanStart( spans[startIndex] ) >= start) {
                        startIndex--;
                    }
                    int i = startIndex + 1;
                    int number = 1;
                    while (i < spans.length) {
                        // Each bullet is removed, and a NumberedMarginSpan with the same start and
                        // end takes its place, numbered by its position in the list.
                        int start2 = output.getSpanStart( spans[i] );
                        int end = output.getSpanEnd( spans[i] );
                        output.removeSpan( spans[i] );
                        NumberedMarginSpan span = new NumberedMarginSpan( this.indent );
                        span.setNumber( number );
                        output.setSpan( span, start2, end, 33 );
                        i++;
                        number++;
                    }
                }
            }
        }
    }
