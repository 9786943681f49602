/*
 * Builds XML strings in the server's format, parses them through the app's SAX handlers into
 * lists, and hands those lists to DatabaseManager, then reads the store back to check its rules.
 * Disabled entries are dropped or deleted, lists come back sorted by name or title, unchanged data
 * reports no change, and translations keep only stored languages. Saved phrases and the history
 * share one set of translations. The method run before each test stores the languages that
 * PhraseHandler and the translation lookups depend on.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

import co.nordarex.content.Category;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.content.Translation;
import co.nordarex.db.DatabaseManager;
import co.nordarex.xml.CategoryHandler;
import co.nordarex.xml.LanguageHandler;
import co.nordarex.xml.PhraseHandler;

/** The data rules the jobs rest on: server XML through the SAX handlers into DatabaseManager and back. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * The Robolectric application context, passed to every DatabaseManager call and to
     * PhraseHandler.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The last argument of language is the disabled flag, so only ids 1 to 3 are stored; later
     * tests rely on Deutsch (id 4) being absent.
     */
    @Before
    public void storeLanguages() throws Exception {
        // Stored in a shuffled order with German disabled, as the server lists it.
        DatabaseManager.updateLanguages(context, parseLanguages(
                language(2, "Français", "FR", "fr_FR", 0) + language(1, "English", "GB", "en_GB", 0)
                        + language(4, "Deutsch", "DE", "de_DE", 1) + language(3, "Español", "ES", "es_ES", 0)));
    }

    @Test
    public void languagesAreStoredWithoutDisabledOnesAndSortedByName() throws Exception {
        // Stored in the order 2, 1, 3 but read back by name: "English" < "Español" < "Français".
        assertEquals(List.of("English", "Español", "Français"), names(DatabaseManager.getLanguages(context)));
        // A language parsed with the disabled flag is never stored, so looking it up by name gives
        // null.
        assertNull(DatabaseManager.getLanguageByName(context, "Deutsch"));
        Language french = DatabaseManager.getLanguageByName(context, "Français");
        assertEquals(2, french.getId());
        assertEquals("FR", french.getCountryCode());
        assertEquals("fr_FR", french.getLocaleId());

        // A language the server disables later is deleted; one it enables later is added.
        DatabaseManager.updateLanguages(context, parseLanguages(
                language(3, "Español", "ES", "es_ES", 1) + language(4, "Deutsch", "DE", "de_DE", 0)));
        // The update lists only ids 3 and 4, yet English and Français stay, so an update changes
        // only the languages it names.
        assertEquals(List.of("Deutsch", "English", "Français"), names(DatabaseManager.getLanguages(context)));
        assertNull(DatabaseManager.getLanguageByName(context, "Español"));
        // Deutsch keeps id 4 from the XML, so stored ids are the server's.
        assertEquals(4, DatabaseManager.getLanguageByName(context, "Deutsch").getId());
    }

    @Test
    public void categoriesRoundTripInTitleOrderWithDisabledOnesDeleted() throws Exception {
        // Subcategories given out of title order, with Hotel disabled.
        String travel = "<category><id>2</id><english_name>Travel</english_name><disabled>0</disabled>"
                + sub(5, "Transport", 0) + sub(6, "Hotel", 1) + sub(4, "Directions", 0) + "</category>";
        String greetings = "<category><id>1</id><english_name>Greetings</english_name><disabled>0</disabled>"
                + sub(3, "Farewells", 0) + sub(1, "Everyday greetings", 0) + "</category>";
        // A disabled category with no subcategories, parsed but never stored.
        String old = "<category><id>9</id><english_name>Archive</english_name><disabled>1</disabled></category>";
        ArrayList<Category> parsed = parseCategories(travel + old + greetings);

        // True means the store changed.
        assertTrue(DatabaseManager.updateCategories(context, parsed));
        List<Category> stored = DatabaseManager.getCategories(context);
        // Two of the three parsed categories, since Archive is disabled.
        assertEquals(2, stored.size());
        // Greetings comes first although parsed last: categories come back sorted by title.
        assertEquals("Greetings", stored.get(0).getTitle());
        assertEquals(1, stored.get(0).getId());
        assertEquals(List.of("Everyday greetings", "Farewells"), titles(stored.get(0).getSubcategories()));
        Category storedTravel = stored.get(1);
        assertEquals("Travel", storedTravel.getTitle());
        assertEquals(List.of("Directions", "Transport"), titles(storedTravel.getSubcategories()));
        // Each subcategory records the id of the category it was listed in.
        for (Subcategory s : storedTravel.getSubcategories()) {
            assertEquals(2, s.getParentCategoryId());
        }
        assertEquals(1, DatabaseManager.getCategoryById(context, 1).getId());
        assertEquals("Transport", DatabaseManager.getSubcategoryById(context, 5).getTitle());
        // Everyday greetings, Farewells, Directions and Transport make four; the disabled Hotel is
        // not counted.
        assertEquals(4, DatabaseManager.getSubcategoryCount(context));

        // The same data again changes nothing; disabling a category or subcategory later deletes it.
        assertFalse(DatabaseManager.updateCategories(context, parseCategories(travel + old + greetings)));
        // Transport now carries the disabled flag and Hotel is left out.
        String travelLater = "<category><id>2</id><english_name>Travel</english_name><disabled>0</disabled>"
                + sub(5, "Transport", 1) + sub(4, "Directions", 0) + "</category>";
        // Greetings is disabled and lists no subcategories.
        String greetingsLater = "<category><id>1</id><english_name>Greetings</english_name><disabled>1</disabled>"
                + "</category>";
        // True because the deletions changed the store.
        assertTrue(DatabaseManager.updateCategories(context, parseCategories(travelLater + greetingsLater)));
        stored = DatabaseManager.getCategories(context);
        assertEquals(1, stored.size());
        assertEquals("Travel", stored.get(0).getTitle());
        assertEquals(List.of("Directions"), titles(stored.get(0).getSubcategories()));
        // The disabled category is gone by id as well.
        assertNull(DatabaseManager.getCategoryById(context, 1));
    }

    @Test
    public void phraseHandlerKeepsOnlyStoredLanguagesSortedByLanguageName() throws Exception {
        // Languages come in the order 2, 4, 1, 3, and 4 was never stored.
        Phrase phrase = parsePhrase(7, translation(11, 2, "Bonjour") + translation(12, 4, "Guten Tag")
                + translation(13, 1, "Hello") + translation(14, 3, "Hola"));

        assertEquals(7, phrase.getId());
        assertEquals("こんにちは", phrase.getJapanese());
        // The polite element 1 gives isFormal true and slang 0 gives false; category 2 and
        // subcategory 5 come from the fixed XML in parsePhrase.
        assertTrue(phrase.isFormal());
        assertFalse(phrase.isSlang());
        assertEquals(2, phrase.getCategoryId());
        assertEquals(5, phrase.getSubcategoryId());
        List<String> texts = new ArrayList<>();
        for (Translation t : phrase.getTranslations()) {
            texts.add(t.getTranslation());
        }
        // German (4) is not stored, so its translation is dropped; the rest follow the language names.
        assertEquals(List.of("Hello", "Hola", "Bonjour"), texts);
        // English's translation has id 13, and every translation built by the helper carries
        // flag_count 3.
        assertEquals(13, phrase.getTranslations().get(0).getId());
        assertEquals(3, phrase.getTranslations().get(0).getFlagCount());
    }

    @Test
    public void savedAndHistoryShareTranslationsUntilTheLastCopyGoes() throws Exception {
        // Phrase 7 has French and English, phrase 8 only English.
        Phrase phrase = parsePhrase(7, translation(11, 2, "Bonjour") + translation(13, 1, "Hello"));
        Phrase other = parsePhrase(8, translation(21, 1, "Good evening"));

        DatabaseManager.savePhrase(context, phrase);
        DatabaseManager.addToHistory(context, phrase);
        DatabaseManager.addToHistory(context, other);
        DatabaseManager.addToHistory(context, phrase);
        assertTrue(DatabaseManager.isPhraseSaved(context, 7));
        // Phrase 7 was added twice, so three entries show that each addition is a separate entry.
        assertEquals(3, DatabaseManager.getHistoryCount(context));
        List<Phrase> history = DatabaseManager.getHistory(context);
        assertEquals(7, history.get(0).getId());
        assertEquals(8, history.get(1).getId());
        Phrase saved = DatabaseManager.getSaved(context).get(0);
        // The saved copy keeps the romaji and politeness parsed from the XML.
        assertEquals("konnichiwa", saved.getRomaji());
        assertTrue(saved.isFormal());
        assertEquals(2, saved.getTranslations().size());
        List<Translation> stored = DatabaseManager.getTranslations(context, 7);
        Collections.sort(stored);
        // After sorting, English comes ahead of Français, so index 1 holds the French translation.
        assertEquals("Français", stored.get(1).getLanguage().getName());
        assertEquals("Bonjour", stored.get(1).getTranslation());

        // Unsaving keeps the translations while the phrase is still in the history.
        DatabaseManager.deletePhrase(context, 7);
        assertFalse(DatabaseManager.isPhraseSaved(context, 7));
        assertTrue(DatabaseManager.hasTranslations(context, 7));
        // The history entry still reads both translations.
        assertEquals(2, DatabaseManager.getHistory(context).get(0).getTranslations().size());

        // Removing it from the history removes every entry of it, and then its translations.
        DatabaseManager.removeFromHistory(context, 7);
        assertFalse(DatabaseManager.isPhraseInHistory(context, 7));
        // Three entries minus the two of phrase 7 leaves one.
        assertEquals(1, DatabaseManager.getHistoryCount(context));
        // No saved copy or history entry of phrase 7 is left, so its translations go, while phrase
        // 8's stay.
        assertFalse(DatabaseManager.hasTranslations(context, 7));
        assertTrue(DatabaseManager.hasTranslations(context, 8));

        // The other way round: leaving the history keeps the translations of a saved phrase.
        DatabaseManager.savePhrase(context, other);
        DatabaseManager.removeFromHistory(context, 8);
        // Phrase 8 is still saved, so its translations stay; deleting the saved copy removes the
        // last one.
        assertTrue(DatabaseManager.hasTranslations(context, 8));
        DatabaseManager.deletePhrase(context, 8);
        assertFalse(DatabaseManager.hasTranslations(context, 8));
    }

    @Test
    public void updateTranslationsReplacesOnlyThatPhrasesTranslations() throws Exception {
        // Both phrases go into the history so their translations are stored.
        DatabaseManager.addToHistory(context, parsePhrase(7, translation(11, 2, "Bonjour") + translation(13, 1, "Hello")));
        DatabaseManager.addToHistory(context, parsePhrase(8, translation(21, 1, "Good evening")));

        // The new set for phrase 7 changes id 13's text, leaves out id 11 and adds 15 and 16, all
        // in stored languages.
        DatabaseManager.updateTranslations(context, 7,
                parsePhrase(7, translation(13, 1, "Hi") + translation(15, 2, "Salut") + translation(16, 3, "Hola"))
                        .getTranslations());
        List<Translation> translations = DatabaseManager.getTranslations(context, 7);
        Collections.sort(translations);
        // Three and not four: French id 11 is gone, so the call replaces the set instead of
        // merging.
        assertEquals(3, translations.size());
        // Sorted by language: English "Hi", Español "Hola", Français "Salut" with the new id 15.
        assertEquals("Hi", translations.get(0).getTranslation());
        assertEquals("Hola", translations.get(1).getTranslation());
        assertEquals(15, translations.get(2).getId());
        assertEquals("Salut", translations.get(2).getTranslation());
        // Phrase 8 keeps its one translation.
        assertEquals(1, DatabaseManager.getTranslations(context, 8).size());

        // An empty list leaves phrase 7 with no translations.
        DatabaseManager.updateTranslations(context, 7, new ArrayList<Translation>());
        assertFalse(DatabaseManager.hasTranslations(context, 7));
        assertTrue(DatabaseManager.hasTranslations(context, 8));
    }

    @Test
    public void translationOfALanguageRemovedLaterIsDroppedAndThePhraseSavesAgain() throws Exception {
        DatabaseManager.addToHistory(context, parsePhrase(7, translation(11, 2, "Bonjour") + translation(16, 3, "Hola")));
        // Español is disabled only after the phrase and its Spanish translation were stored.
        DatabaseManager.updateLanguages(context, parseLanguages(language(3, "Español", "ES", "es_ES", 1)));

        Phrase fromHistory = DatabaseManager.getHistory(context).get(0);
        // Reading the history drops the translation of the removed language: two become one.
        assertEquals(1, fromHistory.getTranslations().size());
        // The phrase read back saves again with its remaining French translation.
        DatabaseManager.savePhrase(context, fromHistory);
        assertEquals("Bonjour", DatabaseManager.getSaved(context).get(0).getTranslations().get(0).getTranslation());
    }

    // ---- XML as the server sends it ----

    private static String language(int id, String name, String country, String locale, int disabled) {
        // Builds one language element; disabled 1 marks it disabled.
        return "<language><id>" + id + "</id><native_name>" + name + "</native_name><country_code>" + country
                + "</country_code><locale>" + locale + "</locale><disabled>" + disabled + "</disabled></language>";
    }

    private static String sub(int id, String name, int disabled) {
        return "<subcategory><id>" + id + "</id><english_name>" + name + "</english_name><disabled>" + disabled
                + "</disabled></subcategory>";
    }

    /**
     * flag_count is always 3, which the phrase test reads back.
     */
    private static String translation(int id, int languageId, String text) {
        return "<translation><id>" + id + "</id><language_id>" + languageId + "</language_id><text>" + text
                + "</text><flag_count>3</flag_count></translation>";
    }

    private static void parse(String xml, DefaultHandler handler) throws Exception {
        // The bytes are UTF-8 to match the declared encoding, so Japanese and accented names parse
        // intact.
        SAXParserFactory.newInstance().newSAXParser().parse(
                new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
                        .getBytes(StandardCharsets.UTF_8)), handler);
    }

    private static ArrayList<Language> parseLanguages(String languages) throws Exception {
        ArrayList<Language> results = new ArrayList<>();
        // Wraps the elements in a root element; the handler fills the list it was given.
        parse("<languages>" + languages + "</languages>", new LanguageHandler(results));
        return results;
    }

    private static ArrayList<Category> parseCategories(String categories) throws Exception {
        ArrayList<Category> results = new ArrayList<>();
        parse("<categories>" + categories + "</categories>", new CategoryHandler(results));
        return results;
    }

    /**
     * Not static because PhraseHandler takes the context; only the translations and the id vary,
     * the rest of the phrase is fixed.
     */
    private Phrase parsePhrase(int id, String translations) throws Exception {
        ArrayList<Phrase> results = new ArrayList<>();
        parse("<phrases><phrase><id>" + id + "</id><japanese>こんにちは</japanese><romaji>konnichiwa</romaji>"
                + "<dialect_id>0</dialect_id><polite>1</polite><slang>0</slang><category_id>2</category_id>"
                + "<subcategory_id>5</subcategory_id>" + translations + "</phrase></phrases>",
                new PhraseHandler(context, results));
        // The XML holds exactly one phrase, so any other count means the handler dropped or split
        // it.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Maps languages to their names, keeping the list order the tests compare.
     */
    private static List<String> names(List<Language> languages) {
        List<String> names = new ArrayList<>();
        for (Language l : languages) {
            names.add(l.getName());
        }
        return names;
    }

    /**
     * Maps subcategories to their titles, keeping their order.
     */
    private static List<String> titles(List<Subcategory> subcategories) {
        List<String> titles = new ArrayList<>();
        for (Subcategory s : subcategories) {
            titles.add(s.getTitle());
        }
        return titles;
    }
}
