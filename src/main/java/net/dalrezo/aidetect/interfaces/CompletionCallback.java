/*
 * Generic one-method callback carrying a nullable result of type T or a nullable error.
 */
package net.dalrezo.aidetect.interfaces;

import androidx.annotation.Nullable;

public interface CompletionCallback<T> {
    void handler(@Nullable T result, @Nullable Exception error);

}
