/*
 * Holds the app's display, sound and advertising settings as mutable globals in a companion
 * object, so every reader shares one copy that is only as current as the last load. Either load
 * overload assigns all thirty fields in turn, falling back to resource or literal defaults for
 * each missing entry. The SharedPreferences overload reads booleans and colors natively but keeps
 * counts, sizes and times as strings that it parses to Int. The map overload expects numbers as
 * Long and narrows them to Int. Until a load runs, fields keep the initial values below: null
 * trigger, NONE widgets, zero numbers.
 */
package fr.brivevio.screencall.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import fr.brivevio.screencall.R
import fr.brivevio.screencall.enums.NewOrderTrigger
import fr.brivevio.screencall.enums.Widget

class Settings {
    companion object {
        /**
         * Stays null until the first load. After that it holds whatever NewOrderTrigger.get
         * returns for the stored or default text.
         */
        var newOrderTrigger: NewOrderTrigger? = null

        var playSound: Boolean = true

        var readTTS: Boolean = true
        /**
         * Nullable because SharedPreferences.getString returns String?. The same holds for the
         * other String? fields filled by the first loader.
         */
        var suffixTTS: String? = ""

        var mainWidget: Widget = Widget.NONE
        var secondaryMainWidget: Widget = Widget.NONE
        var leftWidget: Widget = Widget.NONE
        var rightWidget: Widget = Widget.NONE
        var bottomWidget: Widget = Widget.NONE

        var headerText: String? = ""
        /**
         * Colors are ARGB ints as returned by ContextCompat.getColor. A value of 0 before load is
         * fully transparent black.
         */
        var headerTextColor: Int = 0
        var mainBackgroundColor: Int = 0
        var mainBlockColor: Int = 0
        var mainTextColor: Int = 0
        var ordersListBackgroundColor: Int = 0
        var ordersListBlockColor: Int = 0
        var ordersListBlockHeight: Int = 0
        var ordersListTextColor: Int = 0
        var ordersListPersistenceTime: Int = 0
        var numBlocksVisible: Int = 0
        var scrollSpeed: Int = 0

        var leftWidgetParam: String? = ""
        var rightWidgetParam: String? = ""
        var bottomWidgetParam: String? = ""
        var videoMenuBoard: String? = ""
        var stretchMenuBoard: Boolean = true
        var logo: String? = ""
        var adInterval: Int = 0
        var adVideo: String? = ""
        var backgroundVideo: String? = ""

        /**
         * Each getString or getInt default is used only when the key is absent. A stored value
         * always wins, even when it differs from the resource default.
         */
        fun load(settings: SharedPreferences, context: Context) {
            playSound = settings.getBoolean("play_sound", true)
            readTTS = settings.getBoolean("read_tts", true)
            suffixTTS =
                settings.getString("suffix_tts", context.getString(R.string.default_tts_suffix))

            newOrderTrigger =
                NewOrderTrigger.get(
                    settings.getString(
                        "new_order_trigger",
                        context.getString(R.string.default_new_order_trigger)
                    )
                )

            // The main slot defaults to CURRENT_ORDER and the right slot to ORDERS_LIST, while
            // every other slot defaults to NONE. A fresh install therefore shows the current order
            // beside the orders list.
            mainWidget =
                Widget.get(settings.getString("main_widget", Widget.CURRENT_ORDER.value))
            secondaryMainWidget =
                Widget.get(settings.getString("secondary_main_widget", Widget.NONE.value))
            leftWidget =
                Widget.get(settings.getString("left_widget", Widget.NONE.value))
            rightWidget =
                Widget.get(settings.getString("right_widget", Widget.ORDERS_LIST.value))
            bottomWidget =
                Widget.get(settings.getString("bottom_widget", Widget.NONE.value))

            // This number is stored as text, so a stored value that is not a plain integer, such
            // as "12.5" or "", makes toInt throw NumberFormatException and aborts the rest of the
            // load. Fields assigned earlier keep their new values and later ones keep their old
            // values. The same applies to the persistence time, visible block count, scroll speed
            // and ad interval below.
            ordersListBlockHeight =
                settings.getString(
                    "orders_list_block_height",
                    context.getString(R.string.orders_list_default_block_height)
                )!!.toInt()

            headerText =
                settings.getString("header_text", context.getString(R.string.default_header_text))
            // Colors use getInt rather than getString, so a color saved under this key as another
            // type makes getInt throw ClassCastException.
            headerTextColor = settings.getInt(
                "header_text_color",
                ContextCompat.getColor(context, R.color.header_default_text_color)
            )

            mainBackgroundColor = settings.getInt(
                "main_background_color",
                ContextCompat.getColor(context, R.color.main_default_background_color)
            )
            mainBlockColor = settings.getInt(
                "main_block_color",
                ContextCompat.getColor(context, R.color.main_default_block_color)
            )
            mainTextColor = settings.getInt(
                "main_text_color",
                ContextCompat.getColor(context, R.color.main_default_text_color)
            )

            ordersListBackgroundColor = settings.getInt(
                "orders_list_background_color",
                ContextCompat.getColor(context, R.color.orders_list_default_background_color)
            )
            ordersListBlockColor = settings.getInt(
                "orders_list_block_color",
                ContextCompat.getColor(context, R.color.orders_list_default_block_color)
            )
            ordersListTextColor = settings.getInt(
                "orders_list_text_color",
                ContextCompat.getColor(context, R.color.orders_list_default_text_color)
            )

            ordersListPersistenceTime =
                settings.getString(
                    "orders_list_persistence_time",
                    context.getString(R.string.orders_list_default_persistence_time)
                )!!.toInt()

            numBlocksVisible =
                settings.getString(
                    "orders_list_num_block_visible",
                    context.getString(R.string.orders_list_default_num_block_visible)
                )!!.toInt()

            scrollSpeed =
                settings.getString(
                    "orders_list_scroll_speed",
                    context.getString(R.string.orders_list_default_scroll_speed)
                )!!.toInt()

            // Widget parameters and media paths default to an empty string rather than null when
            // absent.
            leftWidgetParam = settings.getString("left_widget_param", "")
            rightWidgetParam = settings.getString("right_widget_param", "")
            bottomWidgetParam = settings.getString("bottom_widget_param", "")
            videoMenuBoard = settings.getString("video_menu_board", "")
            stretchMenuBoard = settings.getBoolean("stretch_menu_board", true)
            logo = settings.getString("logo", "")
            adInterval =
                settings.getString(
                    "ad_interval",
                    context.getString(R.string.ad_default_interval)
                )!!.toInt()
            adVideo = settings.getString("ad_video", "")
            backgroundVideo = settings.getString("background_video", "")
        }

        // Numeric entries in the map are stored as Long values
        fun load(data: Map<String, Any?>, context: Context) {
            // A key that is missing and a key mapped to null are treated the same way, both
            // falling back to the default through the elvis operator. A value of another type,
            // such as an Integer or a String where Long is expected, makes the cast throw
            // ClassCastException.
            playSound = data["play_sound"] as Boolean? ?: true
            readTTS = data["read_tts"] as Boolean? ?: true
            suffixTTS =
                data["suffix_tts"] as String? ?: context.getString(R.string.default_tts_suffix)

            // Unlike the preferences path, the trigger, widget and header defaults here are
            // applied with the elvis operator, so an explicit null in the map also falls back.
            newOrderTrigger =
                NewOrderTrigger.get(
                    data["new_order_trigger"] as String? ?: context.getString(R.string.default_new_order_trigger)
                )

            mainWidget = Widget.get(data["main_widget"] as String? ?: Widget.CURRENT_ORDER.value)
            secondaryMainWidget =
                Widget.get(data["secondary_main_widget"] as String? ?: Widget.NONE.value)
            leftWidget = Widget.get(data["left_widget"] as String? ?: Widget.NONE.value)
            rightWidget = Widget.get(data["right_widget"] as String? ?: Widget.ORDERS_LIST.value)
            bottomWidget = Widget.get(
                data["bottom_widget"] as String? ?: Widget.NONE.value
            )

            // Here the default string is parsed to Long before narrowing to Int, where the other
            // numeric fields parse it straight to Int. Both give the same result for values inside
            // the Int range.
            ordersListBlockHeight =
                (data["orders_list_block_height"] as Long?
                    ?: context.getString(R.string.orders_list_default_block_height).toLong()).toInt()

            headerText =
                data["header_text"] as String? ?: context.getString(R.string.default_header_text)
            // Long.toInt keeps the low 32 bits, which preserves ARGB colors sent as unsigned
            // values. For example, 4294901760L (0xFFFF0000) becomes -65536, the same opaque red
            // int that getColor would return.
            headerTextColor =
                (data["header_text_color"] as Long?)?.toInt()
                    ?: ContextCompat.getColor(context, R.color.header_default_text_color)

            mainBackgroundColor =
                (data["main_background_color"] as Long?)?.toInt() ?: ContextCompat.getColor(context, R.color.main_default_background_color)
            mainBlockColor =
                (data["main_block_color"] as Long?)?.toInt() ?: ContextCompat.getColor(context, R.color.main_default_block_color)
            mainTextColor =
                (data["main_text_color"] as Long?)?.toInt() ?: ContextCompat.getColor(context, R.color.main_default_text_color)

            ordersListBackgroundColor =
                (data["orders_list_background_color"] as Long?)?.toInt()
                    ?: ContextCompat.getColor(context, R.color.orders_list_default_background_color)
            ordersListBlockColor =
                (data["orders_list_block_color"] as Long?)?.toInt()
                    ?: ContextCompat.getColor(context, R.color.orders_list_default_block_color)
            ordersListTextColor =
                (data["orders_list_text_color"] as Long?)?.toInt()
                    ?: ContextCompat.getColor(context, R.color.orders_list_default_text_color)

            // A stored count outside the Int range wraps silently instead of failing. For example,
            // 4294967297L becomes 1.
            ordersListPersistenceTime =
                (data["orders_list_persistence_time"] as Long?)?.toInt()
                    ?: context.getString(R.string.orders_list_default_persistence_time).toInt()

            numBlocksVisible =
                (data["orders_list_num_block_visible"] as Long?)?.toInt()
                    ?: context.getString(R.string.orders_list_default_num_block_visible).toInt()

            scrollSpeed =
                (data["orders_list_scroll_speed"] as Long?)?.toInt()
                    ?: context.getString(R.string.orders_list_default_scroll_speed).toInt()

            leftWidgetParam = data["left_widget_param"] as String? ?: ""
            rightWidgetParam = data["right_widget_param"] as String? ?: ""
            bottomWidgetParam = data["bottom_widget_param"] as String? ?: ""
            videoMenuBoard = data["video_menu_board"] as String? ?: ""
            // Booleans must arrive as Boolean. A string such as "true" makes the cast throw.
            stretchMenuBoard = data["stretch_menu_board"] as Boolean? ?: true
            logo = data["logo"] as String? ?: ""
            adInterval =
                (data["ad_interval"] as Long?)?.toInt()
                    ?: context.getString(R.string.ad_default_interval).toInt()
            adVideo = data["ad_video"] as String? ?: ""
            // The last assignment completes the same set of fields the preferences loader fills,
            // so either overload can follow the other and fully replace its values.
            backgroundVideo = data["background_video"] as String? ?: ""
        }
    }
}
