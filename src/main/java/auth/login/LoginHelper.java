package auth.login;

import auth.AuthManager;

/**
 * Login helper based on {@link AuthManager}.
 */
public final class LoginHelper extends AuthManager {
    /**
     * This equals the mode that TokenListener handles in its first branch.
     */
    public static final int DEFAULT_MODE = 0;
}
