/*
 * Calls the app's network helper against the local backend replacement. setUp starts that backend
 * before each test and gets the helper from the application. Calls that need a session first log
 * in, then make the returned token current.
 */
package com.alnoro.caraffinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's own network calls against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class NetHelperBackendTest {

    private CarAffinityNetHelper net;

    @Before
    public void setUp() throws Exception {
        // Starting the backend again is harmless, because Backend ignores the bind error raised
        // when it is already running.
        Backend.ensureStarted();
        net = CarAffinityNetHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginOpensASessionAndAWrongPasswordGivesTheServerMessage() throws Exception {
        try {
            net.login("mario.rossi@example.com", "sbagliata");
            fail();
        } catch (Exception e) {
            // Only the end of the message is compared, so any text the helper puts before the
            // server's message is accepted.
            assertTrue(e.getMessage(), e.getMessage().endsWith("Email o password errati"));
        }
        net.login("mario.rossi@example.com", "segreta1");
        assertEquals(Integer.valueOf(1), net.getUserId());
        // The login token has to be made current before a profile call. Jobs.signIn uses the same
        // order.
        net.setCurrentToken(net.getToken());
        assertEquals("mario.rossi@example.com", net.getProfileEmail());
    }

    @Test
    public void searchFiltersCountsAndOrders() throws Exception {
        Map<String, Object> q = new HashMap<>();
        q.put("CodMar", 1);
        q.put("Fuel", new ArrayList<>(Arrays.asList("B")));
        q.put("PriceEnd", 9000);
        q.put("OrderBy", "pricedesc");
        q.put("Page", 1);
        // Only the last three results are compared, so any entries before them do not affect the
        // assertion.
        List<CarAd> cars = net.searchCar(q).getList();
        // Fiat, petrol, used, up to 9,000: the 500 (8,900), the Panda (7,900) and the TwinAir (6,900)
        assertEquals(Arrays.asList(1003, 1001, 1012), Arrays.asList(cars.get(cars.size() - 3).getId().intValue(),
                cars.get(cars.size() - 2).getId().intValue(), cars.get(cars.size() - 1).getId().intValue()));
        // The count uses the same map as the search, so both apply the same filters.
        assertEquals(3, net.getSearchResultsCount(q).intValue());
    }

    @Test
    public void aSavedSearchIsStoredAndListed() throws Exception {
        // The search is saved under this user's session, so the saved list read afterwards belongs
        // to that user.
        net.login("giulia.bianchi@example.com", "segreta2");
        net.setCurrentToken(net.getToken());
        Map<String, Object> q = new HashMap<>();
        q.put("CodMar", 3);
        Object id = net.saveSearch(q).get("IdSavedSearch");
        assertNotNull(id);
        // The newest saved search is expected at the end of the list.
        List<Map<String, Object>> searches = net.getSavedSearches(1).getList();
        Map<String, Object> row = searches.get(searches.size() - 1);
        assertEquals(id, row.get("Id"));
        // Page is added only after saving, so the stored search holds CodMar alone. The same map
        // then also serves the count call.
        q.put("Page", 1);
        // NumberOfCars is compared through its text form, so the backend may send it as either a
        // number or a string.
        assertEquals(net.getSearchResultsCount(q).intValue(), Integer.parseInt(row.get("NumberOfCars").toString()));
        assertEquals(3, ((Map<?, ?>) row.get("SearchEngineSerialized")).get("CodMar"));
    }
}
