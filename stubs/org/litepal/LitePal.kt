// Replacement for the LitePal library: the tables that assets/litepal.xml lists, in Android's SQLite, one for each listed class.
package org.litepal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Xml
import org.litepal.crud.LitePalSupport
import org.xmlpull.v1.XmlPullParser
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object LitePal {

    private var context: Context? = null
    private var helper: SQLiteOpenHelper? = null

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
        helper?.close()
        helper = null
    }

    /** All rows of the class's table, in the order they were saved. */
    @JvmStatic
    fun <T> findAll(modelClass: Class<T>): List<T> {
        val list = ArrayList<T>()
        database().query(tableName(modelClass), null, null, null, null, null, "id").use { cursor ->
            while (cursor.moveToNext()) {
                val model = modelClass.getDeclaredConstructor().newInstance()
                for (field in columns(modelClass)) readColumn(cursor, field, model)
                (model as LitePalSupport).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                list.add(model)
            }
        }
        return list
    }

    /** Deletes every row of the class's table and gives their number. */
    @JvmStatic
    fun deleteAll(modelClass: Class<*>): Int = database().delete(tableName(modelClass), null, null)

    /** Inserts a model not saved yet and updates one saved before; false when the database refuses it. */
    internal fun save(model: LitePalSupport): Boolean {
        val values = ContentValues()
        for (field in columns(model.javaClass)) {
            val value = field.get(model)
            // Only Int, Long, Float, Double, String and null values reach the row. LitePal also
            // stores boolean, short, char, byte and Date fields, but here such fields already make
            // createTable throw through columnType.
            when (value) {
                null -> values.putNull(field.name)
                is Int -> values.put(field.name, value)
                is Long -> values.put(field.name, value)
                is Float -> values.put(field.name, value)
                is Double -> values.put(field.name, value)
                is String -> values.put(field.name, value)
            }
        }
        val db = database()
        if (model.baseObjId > 0) {
            return db.update(tableName(model.javaClass), values, "id = ?", arrayOf(model.baseObjId.toString())) > 0
        }
        val id = db.insert(tableName(model.javaClass), null, values)
        if (id > 0) model.baseObjId = id
        return id > 0
    }

    private fun database(): SQLiteDatabase {
        val context = context ?: throw IllegalStateException("LitePal.initialize has not been called")
        val helper = helper ?: openHelper(context).also { helper = it }
        return helper.writableDatabase
    }

    // Reads <dbname value=".."/>, <version value=".."/> and the <mapping class=".."/> list of assets/litepal.xml.
    private fun openHelper(context: Context): SQLiteOpenHelper {
        var name = ""
        var version = 1
        val classes = ArrayList<Class<*>>()
        context.assets.open("litepal.xml").use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "dbname" -> name = parser.getAttributeValue(null, "value")
                    "version" -> version = parser.getAttributeValue(null, "value").toInt()
                    "mapping" -> classes.add(Class.forName(parser.getAttributeValue(null, "class")))
                }
            }
        }
        return object : SQLiteOpenHelper(context, "$name.db", null, version) {
            override fun onCreate(db: SQLiteDatabase) {
                classes.forEach { createTable(db, it) }
            }

            // A new version starts with empty tables.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // Dropping every listed table loses all stored rows. LitePal's own upgrade keeps
                // the rows and only adds or removes the tables and columns that changed.
                classes.forEach { db.execSQL("DROP TABLE IF EXISTS ${tableName(it)}") }
                onCreate(db)
            }
        }
    }

    private fun createTable(db: SQLiteDatabase, modelClass: Class<*>) {
        val columns = columns(modelClass).joinToString("") { ", ${it.name} ${columnType(it.type)}" }
        db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName(modelClass)} (id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
    }

    private fun tableName(modelClass: Class<*>) = modelClass.simpleName

    // The fields that the class and its own superclasses declare above LitePalSupport, statics left out.
    private fun columns(modelClass: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var type: Class<*>? = modelClass
        while (type != null && type != LitePalSupport::class.java) {
            type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach {
                it.isAccessible = true
                fields.add(it)
            }
            type = type.superclass
        }
        return fields
    }

    /**
     * The column types come only from int, long, float, double and String fields. Any other type,
     * boxed ones included, throws here, while LitePal maps booleans, shorts, chars, bytes, Date
     * and boxed numbers to columns too.
     */
    private fun columnType(type: Class<*>) = when (type) {
        Int::class.javaPrimitiveType, Long::class.javaPrimitiveType -> "INTEGER"
        Float::class.javaPrimitiveType, Double::class.javaPrimitiveType -> "REAL"
        String::class.java -> "TEXT"
        else -> throw IllegalArgumentException("LitePal cannot store a field of type ${type.name}")
    }

    private fun readColumn(cursor: Cursor, field: Field, model: Any?) {
        val index = cursor.getColumnIndexOrThrow(field.name)
        when (field.type) {
            Int::class.javaPrimitiveType -> field.setInt(model, cursor.getInt(index))
            Long::class.javaPrimitiveType -> field.setLong(model, cursor.getLong(index))
            Float::class.javaPrimitiveType -> field.setFloat(model, cursor.getFloat(index))
            Double::class.javaPrimitiveType -> field.setDouble(model, cursor.getDouble(index))
            String::class.java -> field.set(model, if (cursor.isNull(index)) null else cursor.getString(index))
        }
    }
}
