package com.galsario.utils.observable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ObservableListTest {

    @Test
    public void observersGetASnapshotAfterEachChange() {
        Object owner = new Object();
        ObservableList<String> list = new ObservableList<>(owner);
        List<Object[]> seen = new ArrayList<>();
        Object[] source = new Object[1];
        list.addObserver((src, value) -> {
            source[0] = src;
            seen.add((Object[]) value);
        });

        list.add("chat");
        list.add("voice");
        list.remove("chat");

        assertEquals(3, seen.size());
        assertArrayEquals(new Object[]{"chat", "voice"}, seen.get(1));
        assertArrayEquals(new Object[]{"voice"}, seen.get(2));
        assertSame(owner, source[0]);
    }
}
