/*
 * Runs the server with settings.locale switched from en to ru and expects Russian replies with no
 * missing-key marker. It also checks that the four bundled message files on the test classpath
 * hold the same keys. keys loads /messages/<lang>.yml with SnakeYAML into a sorted set, and
 * flatten walks nested maps into dotted paths.
 */
package com.mitetec.ReportCheckView;

import static com.mitetec.ReportCheckView.CheckIT.has;
import static com.mitetec.ReportCheckView.CheckIT.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * settings.locale: a bundled language other than English answers players in that language, and the
 * four bundled message files hold the same keys.
 */
class LocaleIT {

    @Test
    void russianLocaleAnswersInRussian() throws Exception {
        String out = new StandIn().config("locale: en", "locale: ru").run("join Adm op",
                "Adm: /report", "Adm: /report Eve летает", "Adm: /rcv stats");
        has(out, "[ReportCheckView] INFO: Plugin successfully enabled", "[Adm] Использование: /report <игрок> <причина> [x y z]",
                "[Adm] Ваша жалоба отправлена модераторам.", "[Adm] [RCV] Всего жалоб: 1", "[Adm] [RCV] Активных проверок: 0");
        lacks(out, "[Missing locale");
    }

    @Test
    void bundledLanguagesHoldTheSameKeys() throws Exception {
        Set<String> en = keys("en");
        // English is the reference; comparing sorted sets shows a key missing from either side,
        // and the language is named in the failure.
        for (String lang : new String[] {"ru", "uk", "pl"}) assertEquals(en, keys(lang), lang);
    }

    static Set<String> keys(String lang) throws Exception {
        try (InputStream in = LocaleIT.class.getResourceAsStream("/messages/" + lang + ".yml")) {
            Set<String> keys = new TreeSet<>();
            flatten("", new Yaml().load(in), keys);
            return keys;
        }
    }

    @SuppressWarnings("unchecked")
    static void flatten(String prefix, Map<String, Object> map, Set<String> keys) {
        map.forEach((k, v) -> {
            // Only nested maps recurse, and lists and scalars count as leaves, so "a: {b: x}"
            // yields "a.b"; an empty nested map adds no key at all.
            if (v instanceof Map) flatten(prefix + k + ".", (Map<String, Object>) v, keys);
            else keys.add(prefix + k);
        });
    }
}
