// Stand-in for the VK Android SDK's VKScope.
package com.vk.api.sdk.auth;

/**
 * Only two of the VK SDK's many scopes.
 */
public enum VKScope {
    EMAIL,
    OFFLINE
}
