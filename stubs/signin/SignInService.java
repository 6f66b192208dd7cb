package signin;

import android.content.Context;

import com.altarix.ObjectSerializer;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the sign-in service (plain stand-in: no account server). It signs in the one
 * configured user, whom the server stand-in's data knows, by storing a session id (CFG SESSID)
 * and the user's fields (CFG USER_CUSTOMFIELDS) the way the app reads them. It never makes the
 * user a PFPlus user.
 */
public final class SignInService {

    private static final String USER_ID = "1";
    private static final String USER_NAME = "Field User";

    private SignInService() {
    }

    public static void signIn(Context context) {
        ArrayList<String[]> fields = new ArrayList<String[]>();
        fields.add(new String[]{"#User.ID#", USER_ID});
        fields.add(new String[]{"#User.Name#", USER_NAME});
        try {
            context.getSharedPreferences("CFG", Context.MODE_PRIVATE).edit()
                    .putString("SESSID", UUID.randomUUID().toString())
                    .putString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(fields))
                    .commit();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
