package com.talderix.hijrahapp;

import static org.junit.Assert.*;

import com.talderix.hijrahapp.providers.beatifulquran.model.*;
import com.talderix.hijrahapp.providers.beatifulquran.util.ListGroupQuran;
import com.talderix.hijrahapp.util.Helper;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuranDataCheckTmp {
    @Test
    public void queries() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        String d = System.getProperty("user.dir") + "/target-quran/db/";
        QArti a = new QArti(); assertTrue(a.load(c, d + "qarti"));
        System.out.println("arti " + a.getArti(112, 1) + " | " + a.getTafsir(112, 1) + " | " + a.getTransliterasi(112, 1));
        ArrayList<ListGroupQuran> l = new ArrayList<>(); a.cariArti("Maha Esa", l);
        System.out.println("cariArti groups " + l.size() + " last " + l.get(l.size() - 1).getName() + " hasil " + Config.HASIL_PENCARIAN);
        QIndopack ip = new QIndopack(); assertTrue(ip.load(c, d + "qindopack")); System.out.println("indopack " + ip.get(114, 6));
        QUstmani u = new QUstmani(); assertTrue(u.load(c, d + "quranustmani"));
        System.out.println("ustmani " + u.getUstmani(112, 1) + " muq " + u.getMuqhataat(2, 1));
        System.out.println("cariAyat2 " + Arrays.toString(u.cariAyat2("112", "1", Helper.reverse("قل هو الله أحد"))));
        System.out.println("cariAyat2 2:1 " + Arrays.toString(u.cariAyat2("2", "1", Helper.reverse("الف لام ميم"))));
        System.out.println("cariAyat3 " + Helper.reverse(u.cariAyat3("1", "2")));
        l = new ArrayList<>(); u.cariArabic(Helper.reverse("الحمد لله"), l); System.out.println("cariArabic groups " + l.size() + " hasil " + Config.HASIL_PENCARIAN);
        System.out.println("getAyatQuran " + u.getAyatQuran(6222, true).getMappingPositions() + " " + u.getAyatQuran(6222, false).getAyatArabic());
        System.out.println("index " + u.getIndexByTrigramTerm("الل", false).getPost().length() + " " + u.getIndexByTrigramTerm("قُل", true).getPost().optJSONArray("6222"));
        java.util.List<com.talderix.hijrahapp.providers.beatifulquran.util2.models.QuranText> r = u.searchArabic("قل هو الله أحد");
        System.out.println("searchArabic " + r.size() + " first " + r.get(0).getDocId() + " " + r.get(0).getScore() + " " + r.get(0).getText() + " pos " + r.get(0).getPos());
        QPerkata p = new QPerkata(); assertTrue(p.load(c, d + "quranword"));
        System.out.println("perkata " + Arrays.deepToString(p.getPerkata(112, 1)));
    }
}
