package com.quadalix.bx.printer;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterStoresTest {
    Context c = RuntimeEnvironment.getApplication();

    @Test
    public void printSettingsFallBackToDefaultsOutsideTheirRanges() {
        PrintSettingsStore.setDensity(c, 6);
        PrintSettingsStore.setLabelType(c, 0);
        PrintSettingsStore.setMode(c, 3);
        PrintSettingsStore.setPaperWidth(c, 200.5f);
        PrintSettingsStore.setPaperHeight(c, 0f);
        PrintSettingsStore.setMaterial(c, 5);
        PrintSettingsStore.setOrientation(c, 2);
        assertEquals(3, PrintSettingsStore.getDensity(c));
        assertEquals(1, PrintSettingsStore.getLabelType(c));
        assertEquals(1, PrintSettingsStore.getMode(c));
        assertEquals(50f, PrintSettingsStore.getPaperWidth(c), 0);
        assertEquals(80f, PrintSettingsStore.getPaperHeight(c), 0);
        assertEquals(1, PrintSettingsStore.getMaterial(c));
        assertEquals(0, PrintSettingsStore.getOrientation(c));

        PrintSettingsStore.setDensity(c, 5);
        PrintSettingsStore.setLabelType(c, 3);
        PrintSettingsStore.setMode(c, 2);
        PrintSettingsStore.setPaperWidth(c, 200f);
        PrintSettingsStore.setPaperHeight(c, 500f);
        PrintSettingsStore.setMaterial(c, 4);
        PrintSettingsStore.setOrientation(c, 1);
        assertEquals(5, PrintSettingsStore.getDensity(c));
        assertEquals(3, PrintSettingsStore.getLabelType(c));
        assertEquals(2, PrintSettingsStore.getMode(c));
        assertEquals(200f, PrintSettingsStore.getPaperWidth(c), 0);
        assertEquals(500f, PrintSettingsStore.getPaperHeight(c), 0);
        assertEquals(4, PrintSettingsStore.getMaterial(c));
        assertEquals(1, PrintSettingsStore.getOrientation(c));
    }

    @Test
    public void knownPrintersUpsertAliasMarkConnectedAndRemove() {
        KnownPrinterStore.upsert(c, "AA:01", "B21-H123");
        KnownPrinterStore.upsert(c, "BB:02", "");
        KnownPrinterStore.upsert(c, "AA:01", null);
        List<KnownPrinterStore.Item> all = KnownPrinterStore.loadAll(c);
        assertEquals(2, all.size());
        assertEquals("B21-H123", all.get(0).name);
        assertEquals(0, all.get(0).lastConnectedAt);
        assertEquals("BB:02", all.get(1).name);
        assertNull(KnownPrinterStore.lastConnectedAddress(c));

        KnownPrinterStore.setAlias(c, "AA:01", "前台打印机");
        KnownPrinterStore.setAlias(c, "CC:03", "nobody");
        assertEquals("前台打印机", KnownPrinterStore.displayName(c, "AA:01", "x"));
        assertEquals("fallback", KnownPrinterStore.displayName(c, "CC:03", "fallback"));
        KnownPrinterStore.markConnected(c, "AA:01", "B21-H123");
        KnownPrinterStore.Item a = KnownPrinterStore.loadAll(c).get(0);
        assertTrue(a.lastConnectedAt > 0);
        assertEquals("前台打印机", a.alias);
        assertEquals("AA:01", KnownPrinterStore.lastConnectedAddress(c));
        KnownPrinterStore.setAlias(c, "AA:01", "");
        assertNull(KnownPrinterStore.getAlias(c, "AA:01"));
        assertEquals("B21-H123", KnownPrinterStore.displayName(c, "AA:01", "x"));

        KnownPrinterStore.remove(c, "BB:02");
        assertEquals("AA:01", KnownPrinterStore.lastConnectedAddress(c));
        KnownPrinterStore.remove(c, "AA:01");
        assertNull(KnownPrinterStore.lastConnectedAddress(c));
        assertTrue(KnownPrinterStore.loadAll(c).isEmpty());
    }
}
