/*
 * Passes each uncaught exception, with its thread, to the session manager given at construction,
 * which decides what happens next.
 */
package abbi.io.abbisdk;

class ExceptionForwarder implements Thread.UncaughtExceptionHandler {

    final SessionManager owner;

    ExceptionForwarder(SessionManager owner) {

        this.owner = owner;

    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        owner.handleUncaughtException(thread, throwable);

    }
}
