/*
 * Creates a ResultFuture from a context, a work id and a WorkSpec.
 */
package app.work;

import android.content.Context;

import java.util.UUID;

import app.concurrent.ResultFuture;

public interface WorkSpecFactory {
    ResultFuture create(final Context context, final UUID id, final WorkSpec workSpec);
}
