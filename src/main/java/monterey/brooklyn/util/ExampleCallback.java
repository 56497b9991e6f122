/*
 * Defines a two-event callback contract with two implementations: one passes each event to a
 * delegate chosen later, the other records every call with its arguments in arrival order.
 */
package monterey.brooklyn.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ExampleCallback {

    /** 'a' events */
    void a();

    /**
     * 'b' events
     */
    void b(int code, String message, List<?> list);

    public static interface ForwardingExampleCallback extends
            ExampleCallback {
        void setDelegate(ExampleCallback delegate);
    }

    public static class ForwardingExampleCallbackImpl implements
            ForwardingExampleCallback {
        /**
         * Null until setDelegate is called, so calling a() or b() before that throws
         * NullPointerException.
         */
        private ExampleCallback delegate;

        @Override
        public void setDelegate(ExampleCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void a() {
            delegate.a();
        }

        @Override
        public void b(int code, String message, List<?> list) {
            delegate.b(code, message, list);
        }
    }

    /**
     * Calls are appended to a copy-on-write list, so they can be recorded and read from several
     * threads without external locking; for example, b(3, "x", l) appends {"b", 3, "x", l} with
     * the int boxed to Integer.
     */
    public static class RecordingExampleCallback implements ExampleCallback {

        /** each entry is the called method's name followed by its arguments */
        final List<Object[]> calls = new CopyOnWriteArrayList<>();

        @Override
        public void a() {
            calls.add(new Object[] { "a" });
        }

        @Override
        public void b(int code, String message, List<?> list) {
            calls.add(new Object[] { "b", code, message, list });
        }
    }
}
