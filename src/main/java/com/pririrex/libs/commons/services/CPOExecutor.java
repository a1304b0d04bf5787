package com.pririrex.libs.commons.services;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Applies batches of {@link ContentProviderOperation} to a content provider, one batch after another, off the
 * main thread.
 */
public final class CPOExecutor {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private CPOExecutor() {
    }

    public static class Builder {
        private final Context context;
        private String authority;
        private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder authority(String authority) {
            this.authority = authority;
            return this;
        }

        public Builder addOperations(List<ContentProviderOperation> operations) {
            this.operations.addAll(operations);
            return this;
        }

        /**
         * Applies the operations as one batch to the authority, in the background.
         */
        public void schedule() {
            final ContentResolver contentResolver = context.getContentResolver();
            final String authority = this.authority;
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(this.operations);
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        contentResolver.applyBatch(authority, operations);
                    } catch (Exception e) {
                        Log.e(CPOExecutor.class.getSimpleName(), "applyBatch failed on " + authority, e);
                    }
                }
            });
        }
    }
}
