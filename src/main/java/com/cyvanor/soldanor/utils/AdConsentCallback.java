/*
 * Wraps a Context so that anyone asking it for the application context gets a further wrapper
 * whose window service is replaced. The replacement WindowManager forwards each call to the real
 * one, except that addView catches and discards any Throwable, so a failing window attach never
 * reaches the caller. All other system services and context calls pass straight through to the
 * base context.
 */
package com.cyvanor.soldanor.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class AdConsentCallback extends ContextWrapper
{
    public AdConsentCallback(Context base)
    {
        super(base);
    }

    @Override
    public Context getApplicationContext()
    {
        // A new wrapper is built on every call, so two calls never return the same object; what
        // gets wrapped is the base context's own application context.
        return new AppContextWrapper(getBaseContext().getApplicationContext());
    }

    private final class AppContextWrapper extends ContextWrapper
    {
        private AppContextWrapper(Context base)
        {
            super(base);
        }

        @Override
        public Object getSystemService(String name)
        {
            // Only WINDOW_SERVICE is intercepted; the cast assumes the base context returns a
            // WindowManager for that name.
            return WINDOW_SERVICE.equals(name) ? new SafeWindowManager((WindowManager) getBaseContext().getSystemService(name)) :
                    super.getSystemService(name);
        }
    }

    private final class SafeWindowManager implements WindowManager
    {
        private final WindowManager delegate;

        private SafeWindowManager(WindowManager windowManager)
        {
            delegate = windowManager;
        }

        @Override
        public Display getDefaultDisplay()
        {
            return delegate.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(View view)
        {
            delegate.removeViewImmediate(view);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params)
        {
            // A Throwable from the real addView is dropped, so the caller cannot tell whether the
            // view was attached; the other forwarded methods let exceptions through unchanged.
            try
            {
                delegate.addView(view, params);
            } catch (Throwable th)
            {
            }
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params)
        {
            delegate.updateViewLayout(view, params);
        }

        @Override
        public void removeView(View view)
        {
            delegate.removeView(view);
        }

        @Override
        public android.graphics.Region getCurrentImeTouchRegion()
        {
            return delegate.getCurrentImeTouchRegion();
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId)
        {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }
    }
}
