import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the business sign-in service (backend.example): a sign-in service is not rebuilt.
 * login.php takes an account and password and login_with_key.php a key, checked against the
 * "business" accounts of stubs/data/accounts.json; a match answers the account's entry (without
 * its password, key and image) with "Error": null, anything else {"Error": "<message>"}.
 */
class BusinessLogin {
    static void register() {
        StubServer.ROUTES.put("backend.example/api/login.php", r -> answer("password", r.get("account"), r.get("password")));
        StubServer.ROUTES.put("backend.example/api/login_with_key.php", r -> answer("key", null, r.get("key")));
    }

    static JSONObject answer(String secretName, String account, String secret) throws Exception {
        JSONArray entries = AccountService.accounts().getJSONArray("business");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if ((account == null || entry.getString("account").equals(account)) && entry.getString(secretName).equals(secret)) {
                entry.remove("password");
                entry.remove("key");
                entry.remove("image");
                return entry.put("Error", JSONObject.NULL);
            }
        }
        return StubServer.object("Error", "The account or password is incorrect.");
    }
}
