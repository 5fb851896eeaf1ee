/*
 * Logs in with a seeded account, calls the account-details repository with the resulting
 * MainActivity as context, and checks that the LiveData it returns settles on a successful
 * resource holding that user's e-mail and first name.
 */
package com.zenvoto.mobile_terminal.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.terminal.app.model.AccountDetailsResponse;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.model.response.Resource;
import app.model.response.ResultType;
import app.repository.AccountDetailsRepositoryImpl;

/** The signed-in user's account details, through the public repository call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountDetailsTest {

    @Test
    public void returnsSignedInUsersDetails() {
        TestSupport.startBackend();
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        LiveData<Resource<AccountDetailsResponse>> details = new AccountDetailsRepositoryImpl().getAccountDetails(main);
        // An observer is attached so the LiveData is active; the value arrives asynchronously,
        // hence the wait that follows.
        details.observeForever(resource -> { });
        TestSupport.waitFor(() -> details.getValue() != null);

        assertEquals(ResultType.SUCCESS, details.getValue().getStatus());
        // The data is checked through its Gson form, so the assertions depend on the JSON field
        // names Email and FirstName.
        String json = new Gson().toJson(details.getValue().getData());
        assertTrue(json, json.contains("\"Email\":\"anna@example.com\"") && json.contains("\"FirstName\":\"Anna\""));
    }
}
