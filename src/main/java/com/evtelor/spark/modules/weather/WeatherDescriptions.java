/*
 * Turns a numeric weather condition code into a display string for the user, resolving each phrase
 * from the app's Android string resources so it follows the device's locale. The single static
 * method switches on the code and returns directly from each case. There is no shared state, no
 * caching and no required call order, so it can be called from anywhere that holds a Context. Many
 * codes share one phrase, and codes 78 through 137 and 167 through 175 put a fixed percentage in
 * front of a phrase. Codes 10, 37 and 999, like any unlisted code, yield an empty string.
 */
package com.evtelor.spark.modules.weather;

import android.content.Context;
import android.content.res.Resources;

import com.evtelor.spark.R;

/**
 * Static-only holder for the code-to-text table; it keeps no fields, so every call depends only on
 * its two arguments and the resources they reach.
 */
public class WeatherDescriptions {

    /**
     * Private and empty so the class cannot be instantiated from outside; all use goes through the
     * static method.
     */
    private WeatherDescriptions() {
    }

    /**
     * Returns the localized phrase for conditionCode, looked up in the resources of ctx. ctx must
     * not be null, because getResources() is called on it before the switch, even for codes that
     * end up returning an empty string. Each branch returns a resource string, a literal
     * percentage followed by a resource string, or an empty literal. The mapping is many-to-one,
     * so the returned text alone does not identify the code; for example, 1 and 13 both produce
     * the Cloudy phrase.
     */
    public static final String mapWeatherConditionCodeToDescription(int conditionCode, Context ctx) {
        // Fetched once before the switch so every branch reuses it. The strings come out in
        // whatever locale the context's configuration currently selects, so a context with a
        // different configuration changes the language of the result.
        Resources res = ctx.getResources();
        switch (conditionCode) {
            // Codes 0 to 76 mostly map onto a plain phrase, but the table repeats itself often: 2,
            // 3, 4 and 16 all give Partly Cloudy, 5 and 14 give Rain, 6 and 18 give Thunderstorms,
            // and 8 and 12 give Snow.
            case 0:
                return res.getString(R.string.L_weather_Clear);
            case 1:
                return res.getString(R.string.L_weather_Cloudy);
            case 2:
                return res.getString(R.string.L_weather_Partly_Cloudy);
            case 3:
                return res.getString(R.string.L_weather_Partly_Cloudy);
            case 4:
                return res.getString(R.string.L_weather_Partly_Cloudy);
            case 5:
                return res.getString(R.string.L_weather_Rain);
            case 6:
                return res.getString(R.string.L_weather_Thunderstorms);
            case 7:
                return res.getString(R.string.L_weather_Sunny);
            case 8:
                return res.getString(R.string.L_weather_Snow);
            case 9:
                return res.getString(R.string.L_weather_Flurries);
            // Code 10 yields an empty string without any resource lookup, the same result as code
            // 37, code 999 and any unlisted code, so a caller that sees an empty string cannot
            // tell these apart.
            case 10:
                return "";
            case 11:
                return res.getString(R.string.L_weather_Chance_of_Snow);
            case 12:
                return res.getString(R.string.L_weather_Snow);
            case 13:
                return res.getString(R.string.L_weather_Cloudy);
            case 14:
                return res.getString(R.string.L_weather_Rain);
            case 15:
                return res.getString(R.string.L_weather_Chance_of_Rain);
            case 16:
                return res.getString(R.string.L_weather_Partly_Cloudy);
            case 17:
                return res.getString(R.string.L_weather_Fair);
            case 18:
                return res.getString(R.string.L_weather_Thunderstorms);
            case 19:
                return res.getString(R.string.L_weather_Chance_of_Flurry);
            case 20:
                return res.getString(R.string.L_weather_Chance_of_Rain);
            case 21:
                return res.getString(R.string.L_weather_Chance_of_Sleet);
            case 22:
                return res.getString(R.string.L_weather_Chance_of_Storms);
            case 23:
                return res.getString(R.string.L_weather_Hazy);
            case 24:
                return res.getString(R.string.L_weather_Mostly_Cloudy);
            case 25:
                return res.getString(R.string.L_weather_Sleet);
            case 26:
                return res.getString(R.string.L_weather_Mostly_Sunny);
            case 27:
                return res.getString(R.string.L_weather_Chance_of_Flurry);
            case 28:
                return res.getString(R.string.L_weather_Chance_of_Sleet);
            case 29:
                return res.getString(R.string.L_weather_Chance_of_Snow);
            case 30:
                return res.getString(R.string.L_weather_Chance_of_Storms);
            // From here to 36 the phrases repeat lower codes: 31 repeats 0, 32 repeats 9, 33
            // repeats 23, 34 repeats 24, 35 repeats 17 and 36 repeats 25.
            case 31:
                return res.getString(R.string.L_weather_Clear);
            case 32:
                return res.getString(R.string.L_weather_Flurries);
            case 33:
                return res.getString(R.string.L_weather_Hazy);
            case 34:
                return res.getString(R.string.L_weather_Mostly_Cloudy);
            case 35:
                return res.getString(R.string.L_weather_Fair);
            case 36:
                return res.getString(R.string.L_weather_Sleet);
            case 37:
                return "";
            case 38:
                return res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 39:
                return res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 40:
                return res.getString(R.string.L_weather_Snow_Showers);
            case 41:
                return res.getString(R.string.L_weather_Rain_Showers);
            case 42:
                return res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 43:
                return res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 44:
                return res.getString(R.string.L_weather_Snow_Showers);
            case 45:
                return res.getString(R.string.L_weather_Rain_Showers);
            case 46:
                return res.getString(R.string.L_weather_Freezing_Rain);
            case 47:
                return res.getString(R.string.L_weather_Freezing_Rain);
            case 48:
                return res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 49:
                return res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 50:
                return res.getString(R.string.L_weather_Windy);
            // Code 51 uses the Fog resource while code 159 uses a separate Foggy resource, so
            // editing the wording of one does not change the other.
            case 51:
                return res.getString(R.string.L_weather_Fog);
            case 52:
                return res.getString(R.string.L_weather_Scattered_Showers);
            case 53:
                return res.getString(R.string.L_weather_Scattered_Thunderstorms);
            case 54:
                return res.getString(R.string.L_weather_Light_Snow);
            case 55:
                return res.getString(R.string.L_weather_Chance_of_Light_Snow);
            case 56:
                return res.getString(R.string.L_weather_Frozen_Mix);
            case 57:
                return res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 58:
                return res.getString(R.string.L_weather_Drizzle);
            case 59:
                return res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 60:
                return res.getString(R.string.L_weather_Freezing_Drizzle);
            case 61:
                return res.getString(R.string.L_weather_Chance_of_Freezing_Drizzle);
            case 62:
                return res.getString(R.string.L_weather_Heavy_Snow);
            case 63:
                return res.getString(R.string.L_weather_Heavy_Rain);
            case 64:
                return res.getString(R.string.L_weather_Hot_and_Humid);
            case 65:
                return res.getString(R.string.L_weather_Very_Hot);
            // Codes 66 to 69 and 71 to 74 return the same four phrases in the same order:
            // Increasing Clouds, Clearing, Mostly Cloudy, Very Cold. Code 70 between them is
            // Mostly Clear.
            case 66:
                return res.getString(R.string.L_weather_Increasing_Clouds);
            case 67:
                return res.getString(R.string.L_weather_Clearing);
            case 68:
                return res.getString(R.string.L_weather_Mostly_Cloudy);
            case 69:
                return res.getString(R.string.L_weather_Very_Cold);
            case 70:
                return res.getString(R.string.L_weather_Mostly_Clear);
            case 71:
                return res.getString(R.string.L_weather_Increasing_Clouds);
            case 72:
                return res.getString(R.string.L_weather_Clearing);
            case 73:
                return res.getString(R.string.L_weather_Mostly_Cloudy);
            case 74:
                return res.getString(R.string.L_weather_Very_Cold);
            case 75:
                return res.getString(R.string.L_weather_Warm_and_Humid);
            case 76:
                return res.getString(R.string.L_weather_Nowcast);
            case 77:
                return res.getString(R.string.L_weather_Headline);
            // From 78 to 137, each condition gets three consecutive codes that differ only in the
            // prefix: the first adds "30% ", the next "40% " and the third "50% ". The prefix is a
            // literal concatenated in front of the localized phrase, so it is not translated and
            // always comes first. For example, 79 gives "40% " followed by the Chance of Snow
            // text.
            case 78:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Snow);
            case 79:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Snow);
            case 80:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Snow);
            case 81:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Rain);
            case 82:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Rain);
            case 83:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Rain);
            case 84:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Flurry);
            case 85:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Flurry);
            case 86:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Flurry);
            // Several triples repeat earlier ones exactly: 87–89 repeat 81–83, 96–98 repeat 84–86,
            // 99–101 repeat 90–92, 102–104 repeat 78–80, 105–107 repeat 93–95, 114–119 repeat
            // 108–113 and 123–125 repeat 120–122.
            case 87:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Rain);
            case 88:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Rain);
            case 89:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Rain);
            case 90:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Sleet);
            case 91:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Sleet);
            case 92:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Sleet);
            case 93:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Storms);
            case 94:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Storms);
            case 95:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Storms);
            case 96:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Flurry);
            case 97:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Flurry);
            case 98:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Flurry);
            case 99:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Sleet);
            case 100:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Sleet);
            case 101:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Sleet);
            case 102:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Snow);
            case 103:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Snow);
            case 104:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Snow);
            case 105:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Storms);
            case 106:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Storms);
            case 107:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Storms);
            case 108:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 109:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 110:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 111:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 112:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 113:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 114:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 115:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 116:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 117:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 118:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 119:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 120:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 121:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 122:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 123:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 124:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 125:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 126:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Light_Snow);
            case 127:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Light_Snow);
            case 128:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Light_Snow);
            case 129:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 130:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 131:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 132:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 133:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 134:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 135:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Freezing_Drizzle);
            case 136:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Freezing_Drizzle);
            case 137:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Freezing_Drizzle);
            // Codes 138 to 157 return the Chance-of phrases without a percentage, in step with the
            // triples above. Code 138+k carries the phrase of the triple starting at 78+3k, minus
            // its prefix. For example, 145 has k=7, which matches 99–101, the Chance of Sleet
            // triple.
            case 138:
                return res.getString(R.string.L_weather_Chance_of_Snow);
            case 139:
                return res.getString(R.string.L_weather_Chance_of_Rain);
            case 140:
                return res.getString(R.string.L_weather_Chance_of_Flurry);
            case 141:
                return res.getString(R.string.L_weather_Chance_of_Rain);
            case 142:
                return res.getString(R.string.L_weather_Chance_of_Sleet);
            case 143:
                return res.getString(R.string.L_weather_Chance_of_Storms);
            case 144:
                return res.getString(R.string.L_weather_Chance_of_Flurry);
            case 145:
                return res.getString(R.string.L_weather_Chance_of_Sleet);
            case 146:
                return res.getString(R.string.L_weather_Chance_of_Snow);
            case 147:
                return res.getString(R.string.L_weather_Chance_of_Storms);
            case 148:
                return res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 149:
                return res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 150:
                return res.getString(R.string.L_weather_Chance_of_Rain_Showers);
            case 151:
                return res.getString(R.string.L_weather_Chance_of_Snow_Showers);
            case 152:
                return res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 153:
                return res.getString(R.string.L_weather_Chance_of_Freezing_Rain);
            case 154:
                return res.getString(R.string.L_weather_Chance_of_Light_Snow);
            case 155:
                return res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 156:
                return res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 157:
                return res.getString(R.string.L_weather_Chance_of_Freezing_Drizzle);
            // Codes 158 to 163 return plain phrases also used by lower codes: 158 matches 50
            // (Windy), 160 matches 54, 161 matches 56, 162 matches 58 and 163 matches 63 (Heavy
            // Rain). Only 159 reads a resource of its own, Foggy.
            case 158:
                return res.getString(R.string.L_weather_Windy);
            case 159:
                return res.getString(R.string.L_weather_Foggy);
            case 160:
                return res.getString(R.string.L_weather_Light_Snow);
            case 161:
                return res.getString(R.string.L_weather_Frozen_Mix);
            case 162:
                return res.getString(R.string.L_weather_Drizzle);
            case 163:
                return res.getString(R.string.L_weather_Heavy_Rain);
            case 164:
                return res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 165:
                return res.getString(R.string.L_weather_Chance_of_Drizzle);
            // Codes 166, 168, 171 and 174 read the Chance of Frozen Drizzle resource. This is a
            // different key from Chance of Freezing Drizzle, which is used by 61, 135 to 137 and
            // 157, so the two wordings are edited separately.
            case 166:
                return res.getString(R.string.L_weather_Chance_of_Frozen_Drizzle);
            // From 167 to 175 the grouping is the reverse of the triples above: the percentage
            // changes slowest. 167–169 are 30% for Drizzle, Frozen Drizzle and Frozen Mix, 170–172
            // are 40% and 173–175 are 50%. So code 167+3p+c has prefix 30+10p and condition c. For
            // example, 172 is p=1, c=2, giving "40% " plus Chance of Frozen Mix.
            case 167:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 168:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Frozen_Drizzle);
            case 169:
                return "30% " + res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 170:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 171:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Frozen_Drizzle);
            case 172:
                return "40% " + res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            case 173:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Drizzle);
            case 174:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Frozen_Drizzle);
            case 175:
                return "50% " + res.getString(R.string.L_weather_Chance_of_Frozen_Mix);
            // Code 176 repeats the unprefixed Chance of Light Snow phrase of 55 and 154, and it is
            // the highest code that yields text.
            case 176:
                return res.getString(R.string.L_weather_Chance_of_Light_Snow);
            // Code 999 is listed on its own, but it returns the same empty string as the default
            // branch, so it behaves exactly like an unlisted code.
            case 999:
                return "";
            // Any code without a case, including negative values, 177 to 998 and values above 999,
            // lands here and gets an empty string rather than an exception. An empty result is
            // therefore the only sign that a code has no description.
            default:
                return "";
        }
    }
}
