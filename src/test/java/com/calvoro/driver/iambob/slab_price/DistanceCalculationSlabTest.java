package com.calvoro.driver.iambob.slab_price;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.db.DistanceCalculation;
import com.calvoro.driver.iambob.utility.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fare from the stored rate card, offers, aux charges, coins and path. */
@RunWith(RobolectricTestRunner.class)
public class DistanceCalculationSlabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);
    private DistanceCalculationSlab calc;

    @Before
    public void setUp() {
        DistanceCalculationSlab.distanceCalculation = null;
        DataRateCards.dataRateCards = null;
        calc = DistanceCalculationSlab.getInstance();
        calc.myContext = app;
        db.addRateTable("1", "0", "1", "0", "0");
    }

    /** A rate-card row: banded (1) or not (0), km and minute bands, prices and base fare. */
    private void row(int isSlab, int maxKm, int maxMin, double perKm, double perMin, int base) {
        db.addSlabs("1", "" + isSlab, "0", "" + maxKm, "0", "" + maxMin, "" + perKm, "" + perMin, "" + base, "0");
    }

    private void offer(int percentOff, int attribute) {
        db.addOffers("1", "" + percentOff, "0", "0", "100", "0", "600", "" + attribute);
    }

    private void point(double lat, String time) {
        ContentValues v = new ContentValues();
        v.put("latitude", "" + lat);
        v.put("longitude", "77.59");
        v.put("datetime", time);
        db.getWritableDatabase().insert("locationtable", null, v);
    }

    private void times(String start, String end) {
        MyUtils.set_String_sharedPreference_value(app, "start_time", start);
        MyUtils.set_String_sharedPreference_value(app, "end_time", end);
    }

    @Test
    public void bandedRowsAreUsedInOrderThenThePerKmRowWithItsOneKmMinimum() {
        calc.perKmPrice = true;
        row(1, 2, 10, 15, 2, 40);   // 2 km * 15 + 10 min * 2 + 40
        row(0, 0, 0, 12, 1, 0);     // what is left: km * 12 + min * 1
        assertEquals(90 + 15 + 3 * 12, calc.calculateSlabsPrice(5, 25), 0);
        assertEquals(90 + 0 + 12, calc.calculateSlabsPrice(1.5, 4), 0);
        assertEquals(90 + 10 + 12, calc.calculateSlabsPrice(2, 20), 0);
        db.deleteSlabTable();
        row(0, 0, 0, 12, 1, 0);
        row(1, 2, 10, 15, 2, 40);
        assertEquals(25 + 5 * 12 + 90, calc.calculateSlabsPrice(5, 25), 0);
        // a band is charged only past its minimum, and only when it has a maximum
        db.deleteSlabTable();
        db.addSlabs("1", "1", "3", "6", "0", "0", "10", "5", "0", "0");
        assertEquals(0, calc.calculateSlabsPrice(3, 40), 0);
        assertEquals(30, calc.calculateSlabsPrice(3.5, 40), 0);
    }

    @Test
    public void theFlatRateChargesMinutesUpToThirtyThenTheKmAfterThirty() {
        calc.perKmPrice = false;
        row(0, 0, 0, 12, 2, 30);
        calc.distanceAfter30Mint = 7.6;
        assertEquals(5 * 2 + 30, calc.calculateSlabsPrice(9, 3), 0);
        assertEquals(5 * 2 + 30, calc.calculateSlabsPrice(9, 5), 0);
        assertEquals(20 * 2 + 30, calc.calculateSlabsPrice(9, 20), 0);
        assertEquals(30 * 2 + 30, calc.calculateSlabsPrice(9, 30), 0);
        assertEquals(30 * 2 + 8 * 12 + 30, calc.calculateSlabsPrice(9, 31), 0);
        calc.distanceAfter30Mint = 7.4;
        assertEquals(30 * 2 + 7 * 12 + 30, calc.calculateSlabsPrice(9, 90), 0);
    }

    @Test
    public void offersGoByAttributeTheLastRowCountsAndThePriceNeverGoesBelowZero() {
        calc.perKmPrice = true;
        row(1, 0, 0, 0, 0, 100);
        offer(50, 0);   // 50 % of the km
        assertEquals(95, calc.calculateSlabsPrice(10, 20), 0);
        db.deleteOfferTable();
        offer(10, 1);   // 10 % of the minutes
        assertEquals(98, calc.calculateSlabsPrice(10, 20), 0);
        db.deleteOfferTable();
        offer(5000, 2); // 5000 / 100 flat
        assertEquals(50, calc.calculateSlabsPrice(10, 20), 0);
        offer(50, 0);
        assertEquals(95, calc.calculateSlabsPrice(10, 20), 0);
        db.deleteOfferTable();
        offer(50000, 2);
        assertEquals(0, calc.calculateSlabsPrice(10, 20), 0);
        // the flat charges come after the floor
        db.deleteRateCardTable();
        db.addRateTable("1", "2", "1", "1.5", "1");
        assertEquals(5, calc.calculateSlabsPrice(10, 20), 0);
    }

    @Test
    public void theSurchargeMultipliesThenTheFlatChargesAddThenTheSumIsRounded() {
        calc.perKmPrice = true;
        row(1, 0, 0, 0, 0, 100);
        db.deleteRateCardTable();
        db.addRateTable("1", "2", "1.2", "1.5", "1");
        assertEquals(125, calc.calculateSlabsPrice(10, 20), 0);   // 120 + 4.5
        db.deleteRateCardTable();
        db.addRateTable("1", "2", "1.2", "1", "1");
        assertEquals(124, calc.calculateSlabsPrice(10, 20), 0);   // 120 + 4
    }

    @Test
    public void bobCoinsPayThePriceAndWhatIsLeftOverIsKept() {
        calc.perKmPrice = true;
        row(1, 0, 1, 0, 30, 0);   // 30 a ride of up to 1 minute
        times("2024-01-01 10:00:00", "2024-01-01 10:00:40");
        MyUtils.set_String_sharedPreference_value(app, "customer_bob_coin", "50");
        assertEquals(30, calc.calculatePrice(app), 0);
        assertEquals(0, calc.totalPrice_AfterBobCoins, 0);
        assertEquals(20, calc.remainingBobcoins, 0);
        MyUtils.set_String_sharedPreference_value(app, "customer_bob_coin", "10");
        assertEquals(30, calc.calculatePrice(app), 0);
        assertEquals(20, calc.totalPrice_AfterBobCoins, 0);
        assertEquals(0, calc.remainingBobcoins, 0);
        assertEquals("0:0:40", calc.totalTimeInHHMMSS);
    }

    @Test
    public void thePathIsSplitAtThirtyMinutesFromItsFirstPointAndSummedAfreshEachTime() {
        point(12.95, "2024-01-01 10:00:00");
        point(12.96, "2024-01-01 10:20:00");
        point(12.97, "2024-01-01 10:29:29");   // 29 min 29 s: before
        point(12.98, "2024-01-01 10:29:30");   // rounds to 30: after
        point(13.00, "2024-01-01 11:10:00");
        for (int again = 0; again < 2; again++) {
            assertEquals(5.55, calc.findDistance(app), 1e-9);
            assertEquals(2.22, calc.distanceBefore30Mint, 1e-9);
            assertEquals(3.33, calc.distanceAfter30Mint, 1e-9);
            assertEquals(5.5597, DistanceCalculation.getInstance().findDistance(app), 1e-4);
        }
    }

    @Test
    public void thePickupDistanceSumsTheAcceptedPathAfreshEachTime() {
        db.addLocationAccepted(1, "12.95", "77.59", 1, "2024-01-01 10:00:00");
        db.addLocationAccepted(1, "12.96", "77.59", 1, "2024-01-01 10:01:00");
        db.addLocationAccepted(1, "12.98", "77.59", 1, "2024-01-01 10:02:00");
        assertEquals(3.33, calc.findDistancePickup(app), 1e-9);
        assertEquals(3.33, calc.findDistancePickup(app), 1e-9);
    }

    @Test
    public void timesRoundToMinutesAtThirtySeconds() {
        assertEquals(1, calc.getMinutesFromMillis(89_000));
        assertEquals(2, calc.getMinutesFromMillis(90_000));
        assertEquals(1440 + 60 + 1, calc.getMinutesFromMillis((86_400 + 3_600 + 30) * 1000L));
        assertEquals(2, calc.minutesBetween("2024-01-01 10:00:00", "2024-01-01 10:01:30"));
        times("2024-01-01 10:00:00", "2024-01-01 11:05:29");
        assertEquals(65, calc.getActualtimeInMinutes(app));
        times("2024-01-01 10:00:00", "2024-01-01 11:05:30");
        assertEquals(66, calc.getActualtimeInMinutes(app));
        times("0", "2024-01-01 11:05:30");
        assertEquals(0, calc.getActualtimeInMinutes(app));
    }
}
