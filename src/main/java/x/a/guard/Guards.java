package x.a.guard;

import java.util.Arrays;

/**
 * NonNull assertions.
 */
public class Guards {
  private Guards() {
  }

  /**
   * Throws {@link java.lang.IllegalArgumentException} if the object is <code>null</code>.
   * The stack trace on the exception points to the line that calls this method.
   */
  public static void requireNonNull( Object object, String parameterName ) {
    if ( object == null ) {
      throwNullParameter( parameterName );
    }
  }

  private static void throwNullParameter( String parameterName ) {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    // Frames here are getStackTrace, throwNullParameter and requireNonNull, so index 3 is the code
    // that called requireNonNull.
    StackTraceElement stackTraceElement = stackTraceElements[ 3 ];
    String className = stackTraceElement.getClassName();
    String methodName = stackTraceElement.getMethodName();
    throw withCallerTrimmed(new IllegalArgumentException(
        "Parameter specified as non-null is null: method " + className + '.' + methodName + ", parameter " + parameterName
    ));
  }

  private static <T extends Throwable> T withCallerTrimmed(T throwable) {
    return trimStackTrace( throwable, Guards.class.getName() );
  }

  /**
   * Trim the top of the stack trace up to the last frame of polymorphicSignatureFrameName and return the original throwable
   */
  static <T extends Throwable> T trimStackTrace( final T throwable, final String polymorphicSignatureFrameName ) {
    // Keeps only the frames after the last frame of the named class. If no frame matches, pmIndex
    // stays -1 and the whole trace is kept.
    StackTraceElement[] stackTraceElements = throwable.getStackTrace();
    int pmIndex = -1;
    int i = 0;
    int len = stackTraceElements.length;
    // find the last frame of the given class
    while ( i < len ) {
      StackTraceElement element = stackTraceElements[ i ];
      String className = element.getClassName();
      if ( polymorphicSignatureFrameName.equals( className ) ) {
        pmIndex = i;
      }
      i++;
    }
    StackTraceElement[] updated = Arrays
        .asList( stackTraceElements )
        .subList( pmIndex + 1, len )
        .toArray( new StackTraceElement[0] );
    throwable.setStackTrace( updated );
    return throwable;
  }
}
