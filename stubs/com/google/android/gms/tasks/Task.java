// Stand-in for Google Play services' Task: here every task is already complete, with a result or
// with the exception that it failed with.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T>
{
    private final T mResult;
    private final Exception mException;

    public Task(T result, Exception exception)
    {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful()
    {
        return mException == null;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X
    {
        if (exceptionType.isInstance(mException))
        {
            throw exceptionType.cast(mException);
        }
        if (mException != null)
        {
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
    {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener)
    {
        return addOnCompleteListener(listener);
    }
}
