/*
 * Creates a ResultFuture from a context, a work id and the given parameters.
 */
package app.work;

import android.content.Context;

import java.util.UUID;

import app.concurrent.ResultFuture;

public interface WorkerParamsFactory {
    ResultFuture create(final Context context, final UUID id, final androidx.work.b_2 parameters);
}
