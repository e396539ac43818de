/*
 * Unchecked exception that carries only a reason message, set at construction.
 */
package com.belvoto.transfer.utils.filemanager.libsuperuser;

public final class ShellException extends RuntimeException {
    public ShellException(String reason) {
        super(reason);
    }
}
