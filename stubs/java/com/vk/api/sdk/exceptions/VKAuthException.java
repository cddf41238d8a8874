// Stand-in for the VK Android SDK's VKAuthException.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {
    public VKAuthException(String message) {
        super(message);
    }
}
