package co.nordarex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.nordarex.content.Category;
import co.nordarex.content.Dialect;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.content.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static access to the app's SQLite database. Methods taking a Context open and close their own
 * connection. Overloads taking an SQLiteDatabase use the caller's connection and leave it open.
 */
public class DatabaseManager
{

	/**
	 * These only select which tables getDatabase creates; they are never stored in the database.
	 */
	private static final int TABLE_CATEGORIES = 0;
	private static final int TABLE_SUBCATEGORIES = 1;
	private static final int TABLE_SAVED = 2;
	private static final int TABLE_HISTORY = 3;
	private static final int TABLE_LANGUAGES = 4;
	private static final int TABLE_DIALECT = 5;
	private static final int TABLE_TRANSLATIONS = 6;

	private static final String DATABASE_NAME = "phrases";

	private static final String CREATE_CATEGORY = "CREATE TABLE IF NOT EXISTS Category (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"C_Id INTEGER NOT NULL," +
			"Title varchar(20) NOT NULL)";

	private static final String CREATE_SUBCATEGORY  = "CREATE TABLE IF NOT EXISTS Subcategory (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"S_Id INTEGER NOT NULL," +
			"C_Id INTEGER NOT NULL," +
			"Title varchar(20) NOT NULL)";

	/**
	 * Saved and History have the same columns. P_Id links a row to its Translation rows, and
	 * Formal and Slang hold 1 or 0.
	 */
	private static final String CREATE_SAVED = "CREATE TABLE IF NOT EXISTS Saved (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"P_Id INTEGER NOT NULL," +
			"CategoryId INTEGER NOT NULL," +
			"SubcategoryId INTEGER NOT NULL," +
			"Japanese varchar(1000) NOT NULL," +
			"Romaji varchar(1000) NOT NULL," +
			"DialectId INTEGER NOT NULL," +
			"Formal TINYINT NOT NULL," +
			"Slang TINYINT NOT NULL)";

	private static final String CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS History (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"P_Id INTEGER NOT NULL," +
			"CategoryId INTEGER NOT NULL," +
			"SubcategoryId INTEGER NOT NULL," +
			"Japanese varchar(1000) NOT NULL," +
			"Romaji varchar(1000) NOT NULL," +
			"DialectId INTEGER NOT NULL," +
			"Formal TINYINT NOT NULL," +
			"Slang TINYINT NOT NULL)";

	private static final String CREATE_TRANSLATION  = "CREATE TABLE IF NOT EXISTS Translation (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"T_Id INTEGER NOT NULL," +
			"P_Id INTEGER NOT NULL," +
			"L_Id INTEGER NOT NULL," +
			"Text varchar(1000) NOT NULL," +
			"Flag INTEGER NOT NULL)";

	/**
	 * id is written explicitly from Language.getId() in updateLanguages rather than generated.
	 */
	private static final String CREATE_LANGUAGE = "CREATE TABLE IF NOT EXISTS Language (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"Language varchar(20) NOT NULL," +
			"CountryCode varchar(5) NOT NULL," +
			"Locale varchar(20) NOT NULL)";

	/**
	 * id is written explicitly from Dialect.getId() in updateDialects.
	 */
	private static final String CREATE_DIALECT = "CREATE TABLE IF NOT EXISTS Dialect (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"Name varchar(20) NOT NULL)";

	private DatabaseManager()
	{
		// Prevents any construction of this class
	}

	/**
	 * Opens the "phrases" database read-write. Any table from the requested one onward in the
	 * switch below is created if missing. Each call returns a new connection, which the caller
	 * must close.
	 */
	public static SQLiteDatabase getDatabase(final Context context, final int table)
	{
		final SQLiteDatabase database = context.openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);

		// Falls through on purpose: the requested table and all tables after it are created
		switch (table)
		{
			// Case order, not the constant values, decides what gets created. TABLE_LANGUAGES
			// creates all seven tables, TABLE_TRANSLATIONS only Translation and Dialect, and
			// TABLE_DIALECT only Dialect. A value matching no case creates nothing.
			case TABLE_LANGUAGES:
				database.execSQL(CREATE_LANGUAGE);
			case TABLE_CATEGORIES:
				database.execSQL(CREATE_CATEGORY);
			case TABLE_SUBCATEGORIES:
				database.execSQL(CREATE_SUBCATEGORY);
			case TABLE_SAVED:
				database.execSQL(CREATE_SAVED);
			case TABLE_HISTORY:
				database.execSQL(CREATE_HISTORY);
			case TABLE_TRANSLATIONS:
				database.execSQL(CREATE_TRANSLATION);
			case TABLE_DIALECT:
				database.execSQL(CREATE_DIALECT);
		}

		return database;
	}

	public static void deletePhrase(final Context context, final int phraseID)
	{
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_SAVED);

		// Removes every Saved row with this P_Id, not just one.
		db.execSQL("DELETE FROM Saved WHERE P_Id=" + phraseID);
		db.close();

		// This must run after the Saved row is deleted. cleanupTranslations keeps the translations
		// while the phrase is still in Saved or History, so calling it first would never delete
		// them.
		cleanupTranslations(context, phraseID);
	}

	public static void savePhrase(final Context context, final Phrase entry)
	{
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_SAVED);

		db.execSQL("INSERT INTO Saved" +
				"(P_Id, CategoryId, SubcategoryId, Japanese, Romaji, DialectId, Formal, Slang) VALUES (" +
				entry.getId() + ", " +
				entry.getCategoryId() + ", " +
				entry.getSubcategoryId() + ", ?, ?, " +
				entry.getDialectId() + ", " +
				(entry.isFormal() ? "1" : "0") + ", " +
				(entry.isSlang() ? "1" : "0") + ")",
				new Object[] { String.valueOf(entry.getJapanese()), String.valueOf(entry.getRomaji()) });

		// updateTranslations opens and closes its own connection while db is still open.
		DatabaseManager.updateTranslations(context, entry.getId(), entry.getTranslations());

		db.close();
	}

	public static boolean isPhraseSaved(final Context context, final int phraseID)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_SAVED);
		boolean isSaved = false;

		// The id is quoted as text, but SQLite applies the INTEGER affinity of P_Id to the
		// comparison, so '5' still matches 5.
		final Cursor cursor = database.rawQuery("SELECT P_Id FROM Saved WHERE P_Id='" + phraseID + "'", null);

		if (cursor.getCount() > 0)
		{
			isSaved = true;
		}

		cursor.close();
		database.close();

		return isSaved;
	}

	public static List<Phrase> getSaved(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_SAVED);
		final List<Phrase> phrases = new ArrayList<>();
		Cursor cursor = database.rawQuery("SELECT * FROM Saved ORDER BY id DESC", null);

		if (cursor.moveToFirst())
		{
			Phrase phrase;

			do
			{
				phrase = new Phrase();
				phrase.setId(cursor.getInt(cursor.getColumnIndex("P_Id")));
				phrase.setCategoryId(cursor.getInt(cursor.getColumnIndex("CategoryId")));
				phrase.setSubcategoryId(cursor.getInt(cursor.getColumnIndex("SubcategoryId")));
				phrase.setJapanese(cursor.getString(cursor.getColumnIndex("Japanese")));
				phrase.setRomaji(cursor.getString(cursor.getColumnIndex("Romaji")));
				// Any stored value other than 1 reads as false.
				phrase.setSlang(cursor.getInt(cursor.getColumnIndex("Slang")) == 1);
				phrase.setFormal(cursor.getInt(cursor.getColumnIndex("Formal")) == 1);
				phrase.setDialectId(cursor.getInt(cursor.getColumnIndex("DialectId")));

				// Each row opens further connections, one for its translations and one for each
				// translation's language.
				phrase.setTranslations(getTranslations(context, phrase.getId()));

				phrases.add(phrase);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();

		return phrases;
	}

	public static void addToHistory(final Context context, final Phrase entry)
	{
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_HISTORY);

		// Every call adds a new row, so one phrase can appear in History several times.
		// removeFromHistory deletes all of them, and getHistoryCount counts each one.
		db.execSQL("INSERT INTO History (P_Id, CategoryId, SubcategoryId, Japanese, Romaji, DialectId, Formal, Slang) VALUES (" +
				entry.getId() + ", " +
				entry.getCategoryId() + ", " +
				entry.getSubcategoryId() + ", ?, ?, " +
				entry.getDialectId() + ", " +
				(entry.isFormal() ? "1" : "0") + ", " +
				(entry.isSlang() ? "1" : "0") + ")",
				new Object[] { String.valueOf(entry.getJapanese()), String.valueOf(entry.getRomaji()) });

		DatabaseManager.updateTranslations(context, entry.getId(), entry.getTranslations());

		db.close();
	}

	public static void removeFromHistory(final Context context, final int phraseID)
	{
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_HISTORY);

		// Removes every History row with this P_Id, including repeated entries.
		db.execSQL("DELETE FROM History WHERE P_Id=" + phraseID);
		db.close();

		// This must run after the History rows are deleted, or cleanupTranslations still finds the
		// phrase and keeps its translations.
		cleanupTranslations(context, phraseID);
	}

	public static boolean isPhraseInHistory(final Context context, final int phraseID)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_HISTORY);
		boolean inHistory = false;

		// The quoted id still matches the INTEGER column through SQLite's type affinity.
		final Cursor cursor = database.rawQuery("SELECT id FROM History WHERE P_Id='" + phraseID + "'", null);

		if (cursor.getCount() > 0)
		{
			inHistory = true;
		}

		cursor.close();
		database.close();

		return inHistory;
	}

	public static List<Phrase> getHistory(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_HISTORY);
		final List<Phrase> phrases = new ArrayList<>();
		// Returns the newest 20 rows first. id is AUTOINCREMENT, so it follows insertion order.
		Cursor cursor = database.rawQuery("SELECT * FROM History ORDER BY id DESC LIMIT 0, 20", null);

		if (cursor.moveToFirst())
		{
			Phrase phrase;

			do
			{
				phrase = new Phrase();
				phrase.setId(cursor.getInt(cursor.getColumnIndex("P_Id")));
				phrase.setCategoryId(cursor.getInt(cursor.getColumnIndex("CategoryId")));
				phrase.setSubcategoryId(cursor.getInt(cursor.getColumnIndex("SubcategoryId")));
				phrase.setJapanese(cursor.getString(cursor.getColumnIndex("Japanese")));
				phrase.setRomaji(cursor.getString(cursor.getColumnIndex("Romaji")));
				phrase.setSlang(cursor.getInt(cursor.getColumnIndex("Slang")) == 1);
				phrase.setFormal(cursor.getInt(cursor.getColumnIndex("Formal")) == 1);
				phrase.setDialectId(cursor.getInt(cursor.getColumnIndex("DialectId")));

				phrase.setTranslations(getTranslations(context, phrase.getId()));

				phrases.add(phrase);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();

		return phrases;
	}

	public static List<Phrase> getRecentTopTen(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_HISTORY);
		final List<Phrase> phrases = new ArrayList<>();
		// Uses the same ordering as getHistory but returns only the newest 10 rows. Repeated
		// entries of one phrase count separately.
		Cursor cursor = database.rawQuery("SELECT * FROM History ORDER BY id DESC LIMIT 0, 10", null);

		if (cursor.moveToFirst())
		{
			Phrase phrase;

			do
			{
				phrase = new Phrase();
				phrase.setId(cursor.getInt(cursor.getColumnIndex("P_Id")));
				phrase.setCategoryId(cursor.getInt(cursor.getColumnIndex("CategoryId")));
				phrase.setSubcategoryId(cursor.getInt(cursor.getColumnIndex("SubcategoryId")));
				phrase.setJapanese(cursor.getString(cursor.getColumnIndex("Japanese")));
				phrase.setRomaji(cursor.getString(cursor.getColumnIndex("Romaji")));
				phrase.setSlang(cursor.getInt(cursor.getColumnIndex("Slang")) == 1);
				phrase.setFormal(cursor.getInt(cursor.getColumnIndex("Formal")) == 1);
				phrase.setDialectId(cursor.getInt(cursor.getColumnIndex("DialectId")));

				phrase.setTranslations(getTranslations(context, phrase.getId()));

				phrases.add(phrase);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();

		return phrases;
	}

	public static int getHistoryCount(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_HISTORY);

		// Counts rows, not distinct phrases, so a phrase added three times counts as 3.
		Cursor cursor = database.rawQuery("SELECT id FROM History", null);
		final int found = cursor.getCount();

		cursor.close();
		database.close();

		return found;
	}

	public static List<Translation> getTranslations(final Context context, final int phraseId)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_TRANSLATIONS);
		final List<Translation> translations = new ArrayList<>();
		Cursor cursor = database.rawQuery("SELECT * FROM Translation WHERE P_Id=" + phraseId, null);

		if (cursor.moveToFirst())
		{
			Translation t;

			do
			{
				t = new Translation();
				t.setId(cursor.getInt(cursor.getColumnIndex("T_Id")));
				// This opens a second connection for every row. The language is null when L_Id no
				// longer has a Language row, for example after updateLanguages removed a disabled
				// language; such a translation is dropped, as PhraseHandler drops it.
				t.setLanguage(getLanguageById(context, cursor.getInt(cursor.getColumnIndex("L_Id"))));
				t.setFlagCount(cursor.getInt(cursor.getColumnIndex("Flag")));
				t.setTranslation(cursor.getString(cursor.getColumnIndex("Text")));
				if (t.getLanguage() != null)
				{
					translations.add(t);
				}
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();

		return translations;
	}

	/**
	 * Deletes the translations of the given phrase once it is neither saved nor in the history.
	 *
	 * @return true if the translations were deleted, otherwise false
	 */
	private static boolean cleanupTranslations(final Context context, final int phraseID)
	{
		// Returns true only when neither Saved nor History still holds the phrase and its
		// translations were deleted.
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_TRANSLATIONS);
		Cursor cursor;
		int count;

		cursor = database.rawQuery("SELECT id FROM Saved WHERE P_Id=" + phraseID, null);
		count = cursor.getCount();
		if (count <= 0)
		{
			cursor.close();

			// The connection was opened with TABLE_TRANSLATIONS, which does not create History, so
			// History is created here before it is queried.
			database.execSQL(CREATE_HISTORY);
			cursor = database.rawQuery("SELECT P_Id FROM History WHERE P_Id=" + phraseID, null);
			count = cursor.getCount();
			if (count <= 0)
			{
				cursor.close();

				database.execSQL(CREATE_TRANSLATION);
				database.execSQL("DELETE FROM Translation WHERE P_Id=" + phraseID);

				database.close();

				return true;
			}
		}

		cursor.close();
		database.close();

		return false;
	}

	public static void updateTranslations(final Context context, final int phraseId, final List<Translation> translations)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_TRANSLATIONS);

		// All rows of this phrase are replaced, so Saved and History share one set of translations
		// per P_Id. An empty list leaves the phrase with none. Every translation needs a language,
		// because its id is read for the insert.
		database.execSQL("DELETE FROM Translation WHERE P_Id=" + phraseId);

		for (final Translation t : translations)
		{
			database.execSQL("INSERT INTO Translation(T_Id, P_Id, L_Id, Text, Flag) VALUES (" +
					t.getId() + ", " +
					phraseId + ", " +
					t.getLanguage().getId() + ", ?, " +
					t.getFlagCount() + ")",
					new Object[] { String.valueOf(t.getTranslation()) });
		}

		database.close();
	}

	public static boolean hasTranslations(final Context context, final int phraseID)
	{
		// TABLE_SAVED falls through to also create Translation, which is the only table queried
		// here.
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_SAVED);
		boolean hasTranslations = false;

		// The quoted id still matches the INTEGER column through SQLite's type affinity.
		final Cursor cursor = database.rawQuery("SELECT id FROM Translation WHERE P_Id='" + phraseID + "'", null);

		if (cursor.getCount() > 0)
		{
			hasTranslations = true;
		}

		cursor.close();
		database.close();

		return hasTranslations;
	}

	public static int getLanguageCount(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_LANGUAGES);

		Cursor cursor = database.rawQuery("SELECT * FROM Language", null);
		final int count = cursor.getCount();

		cursor.close();
		database.close();
		return count;
	}

	/**
	 * Determines if the given language already exists in the database.
	 *
	 * @param context
	 * 		used to open the database
	 * @param language
	 * 		the given language
	 */
	public static boolean languageExists(final Context context, final Language language)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_LANGUAGES);

		final boolean exists = languageExists(database, language);

		database.close();

		return exists;
	}

	/**
	 * Determines if the given language already exists in the database.
	 *
	 * @param database
	 *            the caller's open database
	 * @param language
	 *            the given language
	 */
	public static boolean languageExists(final SQLiteDatabase database, final Language language)
	{
		boolean exists = false;

		Cursor cursor = database.rawQuery("SELECT id FROM Language WHERE Language=?",
				new String[] { String.valueOf(language.getName()) });
		final int count = cursor.getCount();

		if (count > 0)
		{
			exists = true;
		}

		cursor.close();

		return exists;
	}

	public static void updateLanguages(final Context context, final ArrayList<Language> languages)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_LANGUAGES);

		for (final Language language : languages)
		{
			// Existence is matched by name, while the insert and delete use the language's own id.
			if (!languageExists(database, language) && !language.isDisabled())
			{
				database.execSQL("INSERT INTO Language(id, Language, CountryCode, Locale) VALUES (" +
						language.getId() + ", ?, ?, ?)",
						new Object[] { String.valueOf(language.getName()),
								String.valueOf(language.getCountryCode()),
								String.valueOf(language.getLocaleId()) });
			}

			// This is checked again after the insert. Inserts only happen for enabled languages,
			// so at most one of the two branches runs per language.
			if(languageExists(database, language) && language.isDisabled())
			{
				deleteLanguage(database, language.getId());
				Log.e(DatabaseManager.class.getName(), "deleted language " + language.getName());
			}
		}

		database.close();
	}

	/**
	 * Deletes the specified language from the database and its table entry. The caller is responsible for closing
	 * the database.
	 * @param database - database to delete language entry from
	 * @param languageId - languageId of the entry to delete
	 */
	public static void deleteLanguage(final SQLiteDatabase database, final int languageId) {
		database.execSQL("DELETE FROM Language WHERE id = " + languageId);
	}

	/**
	 * Creates a new database connection and executes the getLanguageById query based on languageId param.
	 *
	 * @param context
	 * 		used to open the database
	 * @param languageId
	 * 		the language id constraint
	 */
	public static Language getLanguageById(final Context context, final int languageId) {
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_LANGUAGES);

		final Language language = getLanguageById(database, languageId);

		database.close();

		return language;
	}

	/**
	 * Returns the language associated with the given id, or null if no match was found.
	 *
	 * @param database
	 *            the caller's open database
	 * @param languageId
	 *            the language id constraint
	 */
	public static Language getLanguageById(final SQLiteDatabase database, final int languageId)
	{
		Language language = null;

		// Locale is not read here, so the returned language has no locale id. getLanguageByName
		// and getLanguages do set it.
		Cursor c = database.rawQuery("SELECT * FROM Language WHERE id=" + languageId, null);

		if (c.moveToFirst())
		{
			language = new Language();
			language.setId(c.getInt(c.getColumnIndex("id")));
			language.setName(c.getString(c.getColumnIndex("Language")));
			language.setCountryCode(c.getString(c.getColumnIndex("CountryCode")));
		}

		c.close();

		return language;
	}

	/**
	 * Returns all languages in the database, sorted by their natural order.
	 *
	 * @param context
	 * 		used to open the database
	 * @return List of available languages (sorted)
	 */
	public static List<Language> getLanguages(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_LANGUAGES);
		final List<Language> languages = new ArrayList<>();
		Language l;

		Cursor cursor = database.rawQuery("SELECT * FROM Language", null);

		if (cursor.moveToFirst())
		{
			do
			{
				l = new Language();
				l.setId(cursor.getInt(cursor.getColumnIndex("id")));
				l.setName(cursor.getString(cursor.getColumnIndex("Language")));
				l.setCountryCode(cursor.getString(cursor.getColumnIndex("CountryCode")));
				l.setLocaleId(cursor.getString(cursor.getColumnIndex("Locale")));
				languages.add(l);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Returns the language associated with the given name, or null if no match was found. This method opens a
	 * database connection, executes the query, and closes the database connection before returning.
	 *
	 * @param context
	 * 		used to open the database
	 * @param languageName
	 * 		the name of the language to get
	 */
	public static Language getLanguageByName(final Context context, final String languageName)
	{
		Language l = null;
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_LANGUAGES);

		final Cursor cursor = db.rawQuery("SELECT * FROM Language WHERE Language=?",
				new String[] { String.valueOf(languageName) });

		if (cursor.moveToFirst())
		{
			l = new Language();
			l.setId(cursor.getInt(cursor.getColumnIndex("id")));
			l.setName(cursor.getString(cursor.getColumnIndex("Language")));
			l.setCountryCode(cursor.getString(cursor.getColumnIndex("CountryCode")));
			l.setLocaleId(cursor.getString(cursor.getColumnIndex("Locale")));

			cursor.close();
			db.close();
		}
		else
		{
			cursor.close();
			db.close();
		}

		return l;
	}

	/**
	 * Inserts the new enabled categories and subcategories and deletes the disabled ones.
	 *
	 * @param context
	 * 		used to open the database
	 * @param categories
	 * 		categories to save
	 * @return true if a category was inserted or a category or subcategory was deleted, otherwise false
	 */
	public static boolean updateCategories(final Context context, final ArrayList<Category> categories)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_CATEGORIES);
		boolean changed = false;

		for (final Category category : categories)
		{
			if (!categoryExists(database, category) && !category.isDisabled())
			{
				changed = true;

				// SQLite column names are case-insensitive, so title matches Title.
				database.execSQL("INSERT INTO Category(C_Id, title) VALUES (" +
						category.getId() + ", ?)",
						new Object[] { String.valueOf(category.getTitle()) });
			}

			if (categoryExists(database, category) && category.isDisabled())
			{
				deleteCategory(database, category.getId());
				changed = true;
				Log.e(DatabaseManager.class.getName(), "deleted category " + category.getTitle());
			}

			// Subcategories are inserted or deleted by their own disabled flag, even when their
			// category is disabled or was just deleted.
			for (final Subcategory sub : category.getSubcategories())
			{
				if (!subcategoryExists(database, sub) && !sub.isDisabled())
				{
					// Inserting a subcategory does not set changed. Only category inserts
					// and the deletes do.
					database.execSQL("INSERT INTO Subcategory(S_Id, C_Id, title) VALUES (" +
							sub.getId() + ", " +
							category.getId() + ", ?)",
							new Object[] { String.valueOf(sub.getTitle()) });
				}

				if (subcategoryExists(database, sub) && sub.isDisabled())
				{
					deleteSubcategory(database, sub.getId());
					changed = true;
					Log.e(DatabaseManager.class.getName(), "deleted subcategory " + sub.getTitle());
				}
			}
		}

		database.close();

		return changed;
	}

	/**
	 * Determines if the given category exists in the database.
	 *
	 * @param database
	 * 		the caller's open database
	 * @param category
	 * 		the category to check
	 * @return true if the category is in the database, otherwise false
	 */
	private static boolean categoryExists(final SQLiteDatabase database, final Category category)
	{
		// COUNT(*) always yields exactly one row, so the result depends only on count.
		final Cursor cursor = database.rawQuery("SELECT COUNT(*) AS count FROM Category WHERE C_Id = " + category.getId(), null);
		if (cursor.moveToFirst())
		{
			final int count = cursor.getInt(cursor.getColumnIndex("count"));
			cursor.close();

			if(count > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determines if the given subcategory exists in the database.
	 *
	 * @param database
	 * 		the caller's open database
	 * @param sub
	 * 		the subcategory to check
	 * @return true if the subcategory is in the database, otherwise false
	 */
	private static boolean subcategoryExists(final SQLiteDatabase database, final Subcategory sub)
	{
		// COUNT(*) always yields one row; existence is decided by count alone.
		final Cursor cursor = database.rawQuery("SELECT COUNT(*) AS count FROM Subcategory WHERE S_Id = " + sub.getId(), null);
		if(cursor.moveToFirst())
		{
			final int count = cursor.getInt(cursor.getColumnIndex("count"));
			cursor.close();

			if(count > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Deletes the specified category from the database and its table entry. The caller is responsible for closing
	 * the database.
	 * @param database - database to delete category entry from
	 * @param categoryId - categoryId of the entry to delete
	 */
	public static void deleteCategory(final SQLiteDatabase database, final int categoryId) {
		database.execSQL("DELETE FROM Category WHERE C_Id = " + categoryId);
	}

	/**
	 * Deletes the specified subcategory from the database and its table entry. The caller is responsible for closing
	 * the database.
	 * @param database - database to delete subcategory entry from
	 * @param subcategoryId - subcategoryId of the entry to delete
	 */
	public static void deleteSubcategory(final SQLiteDatabase database, final int subcategoryId) {
		// S_ID matches S_Id because SQLite column names are case-insensitive.
		database.execSQL("DELETE FROM Subcategory WHERE S_ID = " + subcategoryId);
	}

	public static int getCategoryCount(final Context context)
	{
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_CATEGORIES);

		final Cursor cursor = db.rawQuery("SELECT * FROM Category", null);
		final int count = cursor.getCount();

		cursor.close();
		db.close();

		return count;
	}

	public static int getSubcategoryCount(final Context context)
	{
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_SUBCATEGORIES);

		final Cursor cursor = db.rawQuery("SELECT * FROM Subcategory", null);
		final int count = cursor.getCount();

		cursor.close();
		db.close();

		return count;
	}

	/**
	 * Returns all categories in the database, sorted by their natural order.
	 * Also populates the Category objects with their subcategories.
	 *
	 * @param context
	 * 		used to open the database
	 * @return List of available categories
	 */
	public static ArrayList<Category> getCategories(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_CATEGORIES);
		final ArrayList<Category> categories = new ArrayList<>();
		Category c;

		Cursor cursor = database.rawQuery("SELECT DISTINCT * FROM Category", null);

		if (cursor.moveToFirst())
		{
			do
			{
				c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("C_Id")));
				c.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
				// A separate connection is opened for each category to load its subcategories.
				c.setSubcategories(getSubcategories(context, c.getId()));

				categories.add(c);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();
		Collections.sort(categories);
		return categories;
	}

	/**
	 * Opens the database and executes the getCategoryById query based on categoryId param.
	 *
	 * @param context
	 * 		used to open the database
	 * @param id
	 * 		category id
	 */
	public static Category getCategoryById(final Context context, final int id) {
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_CATEGORIES);
		final Category category = DatabaseManager.getCategoryById(database, id);
		database.close();
		return category;
	}

	/**
	 * Returns the category associated with the given id, or null if no match was found.
	 *
	 * @param database
	 *            the caller's open database
	 * @param id
	 *            the category id
	 */
	public static Category getCategoryById(final SQLiteDatabase database, final int id)
	{
		Category category = null;

		Cursor c = database.rawQuery("SELECT * FROM Category WHERE C_Id=" + id, null);

		if (c.moveToFirst())
		{
			category = new Category();
			// Subcategories are not loaded here, unlike in getCategories.
			category.setId(c.getInt(c.getColumnIndex("C_Id")));
			category.setTitle(c.getString(c.getColumnIndex("Title")));
		}

		c.close();

		return category;
	}

	/**
	 * Returns all subCategories associated with the given categoryId in the database, sorted by their natural order.
	 * A new database connection is opened, the getSubcategories query is executed, and the database is closed
	 * before results are returned.
	 *
	 * @param context
	 * 		used to open the database
	 * @param categoryId
	 * 		categoryId to use to get relevant subcategories
	 * @return List of available subcategories for the given categoryId
	 */
	private static ArrayList<Subcategory> getSubcategories(final Context context, final int categoryId)
	{
		// TABLE_CATEGORIES falls through to also create Subcategory, which is the table queried
		// here.
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_CATEGORIES);
		final ArrayList<Subcategory> subcategories = new ArrayList<>();
		Subcategory s;
		Cursor cursor = database.rawQuery("SELECT * FROM Subcategory WHERE C_Id=" + categoryId, null);

		if (cursor.moveToFirst())
		{
			do
			{
				s = new Subcategory();
				s.setId(cursor.getInt(cursor.getColumnIndex("S_Id")));
				s.setParentCategoryId(categoryId);
				s.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
				subcategories.add(s);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();
		Collections.sort(subcategories);
		return subcategories;
	}

	/**
	 * Creates a new database connection and executes the getSubcategoryById query based on subcategoryId param.
	 *
	 * @param context
	 * 		used to open the database
	 * @param subcategoryId
	 * 		the subcategory id constraint
	 */
	public static Subcategory getSubcategoryById(final Context context, final int subcategoryId) {
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_SUBCATEGORIES);
		final Subcategory subcategory = DatabaseManager.getSubcategoryById(database, subcategoryId);
		database.close();
		return subcategory;
	}

	/**
	 * Returns the subcategory associated with the given id, or null if no match was found.
	 * Note: It is responsibility of calling method to close the database.
	 *
	 * @param database
	 *            the caller's open database
	 * @param id
	 *            the subcategory id
	 */
	public static Subcategory getSubcategoryById(final SQLiteDatabase database, final int id)
	{
		Subcategory subcategory = null;

		final Cursor cursor = database.rawQuery("SELECT * FROM Subcategory WHERE S_Id=" + id, null);

		if (cursor.moveToFirst())
		{
			subcategory = new Subcategory();
			// The parent category id is not set here, unlike in getSubcategories.
			subcategory.setId(cursor.getInt(cursor.getColumnIndex("S_Id")));
			subcategory.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
		}

		cursor.close();

		return subcategory;
	}

	/**
	 * @param context
	 * 		used to open the database
	 * @return the number of dialects in the database
	 */
	public static int getDialectCount(final Context context)
	{
		final SQLiteDatabase db = DatabaseManager.getDatabase(context, TABLE_DIALECT);

		final Cursor cursor = db.rawQuery("SELECT * FROM Dialect", null);
		final int count = cursor.getCount();

		cursor.close();
		db.close();

		return count;
	}

	public static boolean updateDialects(final Context context, final ArrayList<Dialect> dialects)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_DIALECT);
		boolean changed = false;

		for (final Dialect dialect : dialects)
		{
			// Dialects are matched by id both for the existence check and for insert and delete.
			if(!dialectExists(database, dialect) && !dialect.isDisabled()) {
				changed = true;

				database.execSQL("INSERT INTO Dialect(id, Name) VALUES (" +
						dialect.getId() + ", ?)",
						new Object[] { String.valueOf(dialect.getName()) });
			}

			// This is checked again after the insert. Only enabled dialects are inserted, so at
			// most one branch runs per dialect.
			if(dialectExists(database, dialect) && dialect.isDisabled()) {
				deleteDialect(database, dialect.getId());
				changed = true;
				Log.e(DatabaseManager.class.getName(), "deleted dialect " + dialect.getName());
			}
		}

		database.close();

		return changed;
	}

	/**
	 * Deletes the specified dialect from the database and its table entry. The caller is responsible for closing
	 * the database.
	 * @param database - database to delete dialect entry from
	 * @param dialectId - dialectId of the entry to delete
	 */
	public static void deleteDialect(final SQLiteDatabase database, final int dialectId) {
		database.execSQL("DELETE FROM Dialect WHERE id = " + dialectId);
	}

	/**
	 * Determines if the given dialect exists in the database.
	 *
	 * @param database
	 * 		the caller's open database
	 * @param dialect
	 * 		the dialect to check
	 * @return true if the dialect is in the database, otherwise false
	 */
	private static boolean dialectExists(final SQLiteDatabase database, final Dialect dialect)
	{
		// COUNT(*) always yields one row; existence is decided by count alone.
		final Cursor cursor = database.rawQuery("SELECT COUNT(*) AS count FROM Dialect WHERE id = " + dialect.getId(), null);
		if (cursor.moveToFirst())
		{
			final int count = cursor.getInt(cursor.getColumnIndex("count"));
			cursor.close();

			if(count > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates a new database connection and executes the getDialectById query based on dialectId param.
	 *
	 * @param context
	 * 		used to open the database
	 * @param dialectId
	 * 		the dialect id constraint
	 */
	public static Dialect getDialectById(final Context context, final int dialectId)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_DIALECT);

		final Dialect dialect = getDialectById(database, dialectId);

		database.close();

		return dialect;
	}

	/**
	 * Returns the dialect associated with the given id, or null if no match was found.
	 *
	 * @param database
	 *            the caller's open database
	 * @param id
	 *            the dialect id
	 * @return Dialect object containing id and name
	 */
	public static Dialect getDialectById(final SQLiteDatabase database, final int id)
	{
		final Cursor cursor = database.rawQuery("SELECT * FROM Dialect WHERE id=" + id, null);
		Dialect dialect = null;

		if (cursor.moveToFirst())
		{
			dialect = new Dialect();
			dialect.setId(cursor.getInt(cursor.getColumnIndex("id")));
			dialect.setName(cursor.getString(cursor.getColumnIndex("Name")));
		}

		cursor.close();

		return dialect;
	}

	public static ArrayList<Dialect> getDialects(final Context context)
	{
		final SQLiteDatabase database = DatabaseManager.getDatabase(context, TABLE_DIALECT);
		final ArrayList<Dialect> dialects = new ArrayList<>();
		Dialect d;

		Cursor cursor = database.rawQuery("SELECT * FROM Dialect", null);

		if (cursor.moveToFirst())
		{
			do
			{
				d = new Dialect();
				d.setId(cursor.getInt(cursor.getColumnIndex("id")));
				d.setName(cursor.getString(cursor.getColumnIndex("Name")));

				dialects.add(d);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();
		Collections.sort(dialects);
		return dialects;
	}

}
