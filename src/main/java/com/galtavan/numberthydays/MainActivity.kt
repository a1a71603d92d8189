/*
 * The app collects a birth date, a gender and five lifestyle flags, saves them in shared
 * preferences, and shows how many months of an estimated lifespan have been lived and how many
 * remain. NumberThyDaysApp loads the saved values into Compose state and shows EntryScreen until a
 * birth date exists or the user asks to edit. On save it writes the values back, switches to
 * DashboardScreen and refreshes the home-screen widget. DashboardScreen turns the values into a
 * lifespan from BASE_YEARS, the per-habit reductions and the female bonus, then subtracts
 * calculateLivedMonths. MonthsLeftWidget reads the same keys and repeats this arithmetic, so any
 * change to the reductions must be made in both places.
 */
package com.galtavan.numberthydays

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Enqueues periodic WidgetUpdateWorker runs and then hosts the Compose UI inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The period is a fixed 30 days, not a calendar month, so runs drift against month
        // boundaries.
        val updateWork = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(30, TimeUnit.DAYS)
            .build()
        // With KEEP, an existing job under this unique name stays in place with its schedule
        // unchanged, so running this on every onCreate never stacks duplicate jobs.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "widget_monthly_update",
            ExistingPeriodicWorkPolicy.KEEP,
            updateWork
        )

        setContent {
            NumberThyDaysTheme {
                NumberThyDaysApp()
            }
        }
    }
}


/**
 * The widget opens this same preferences file, so renaming it or any key below would make saved
 * data invisible to one side.
 */
const val PREFS_NAME = "NumberThyDaysPrefs"
/**
 * Stored as a Long; readers treat -1 as "no birth date saved".
 */
const val KEY_BIRTH_MILLIS = "birth_millis"
const val KEY_IS_SMOKER = "is_smoker"
const val KEY_IS_OVERWEIGHT = "is_overweight"
const val KEY_IS_SEDENTARY = "is_sedentary"
const val KEY_IS_HEAVY_DRINKER = "is_heavy_drinker"
const val KEY_IS_POOR_DIET = "is_poor_diet"
const val KEY_GENDER = "gender" // "MALE" or "FEMALE"

// Lifespan baseline, adjusted for habits and gender
const val BASE_YEARS = 90L
/**
 * Added only when the stored gender equals "FEMALE"; for example, a female with no risk flags gets
 * 90 + 5 = 95 years.
 */
const val FEMALE_BONUS_YEARS = 5L

/**
 * Public so the widget can use the same gold and background colours.
 */
val Gold = Color(0xFFE8B923)
val DarkBg = Color(0xFF0A0A0A)
private val SurfaceDark = Color(0xFF1C1C1C)
private val TextLight = Color(0xFFF5F5F5)

/**
 * Shown on both the entry screen and the dashboard.
 */
private const val BIBLE_VERSE = "So teach us to number our days,\nthat we may apply our hearts unto wisdom.\n\nPsalm 90:12 (KJV)"

/**
 * highlightJesusWords finds its phrases by exact substring search in this text, so changing any
 * quote mark, apostrophe or dash here stops the matching phrase from being coloured.
 */
private const val RICH_FOOL_PARABLE = """The Parable of the Rich Fool (Luke 12:16–21, NIV)

And he told them this parable: “The ground of a certain rich man yielded an abundant harvest. He thought to himself, ‘What shall I do? I have no place to store my crops.’

“Then he said, ‘This is what I’ll do. I will tear down my barns and build bigger ones, and there I will store my surplus grain. And I’ll say to myself, “You have plenty of grain laid up for many years. Take life easy; eat, drink and be merry.”’

“But God said to him, ‘You fool! This very night your life will be demanded from you. Then who will get what you have prepared for yourself?’

“This is how it will be with whoever stores up things for themselves but is not rich toward God.”"""

private val JESUS_WORDS_COLOR = Color(0xFFB22222) // red for Jesus’s direct speech

/**
 * Shown in gold under the parable on the dashboard.
 */
private const val PARABLE_REFLECTION = "Jesus warns us: Don't store up treasures only for this life and neglect being rich toward God. Your days are numbered—use them to seek Him first."

/**
 * Applies a dark Material 3 scheme with gold as primary; colours not set here come from
 * darkColorScheme defaults.
 */
@Composable
fun NumberThyDaysTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Gold,
            onPrimary = Color.Black,
            background = DarkBg,
            onBackground = TextLight,
            surface = SurfaceDark,
            onSurface = TextLight
        ),
        content = content
    )
}

// Whole months between the (UTC) birth date and today
fun calculateLivedMonths(birthMillis: Long): Long {
    // The birth instant is read in UTC because the Material date picker returns UTC-midnight
    // millis, and the entry screen's formatter also uses UTC; reading it in a zone west of UTC
    // could shift it to the previous day.
    val birth = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = birthMillis }
    // Today is read in the device's default zone, so "now" is the local calendar date.
    val now = Calendar.getInstance()
    var years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
    var months = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH)
    // A negative day difference means the birth day of the month has not come yet this month.
    val days = now.get(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DAY_OF_MONTH)
    // Borrow a year when this year's month is earlier than the birth month.
    if (months < 0) {
        years--
        months += 12
    }
    // The current month is not complete until the birth day of the month is reached, so it is not
    // counted.
    if (days < 0) {
        months--
    }
    // A second borrow is needed when months was 0 and the day check made it -1. Example: birth on
    // day 15 and today on day 10 of the same month, 34 calendar years later, gives years 34,
    // months 0, days -5, then months -1, then 33 years 11 months, which is 407.
    if (months < 0) {
        years--
        months += 12
    }
    // A birth date in the future makes the total negative, so it is clamped to 0.
    return (years * 12L + months).coerceAtLeast(0L)
}

/**
 * Owns the persisted values as state; EntryScreen and DashboardScreen only receive copies and
 * callbacks.
 */
@Composable
fun NumberThyDaysApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences object is looked up once, not on every recomposition.
    val sharedPrefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    // The -1 sentinel becomes null, which everywhere below means no birth date has been saved.
    val birthMillis = remember { mutableStateOf(sharedPrefs.getLong(KEY_BIRTH_MILLIS, -1L).takeIf { it != -1L }) }
    val isSmoker = remember { mutableStateOf(sharedPrefs.getBoolean(KEY_IS_SMOKER, false)) }
    val isOverweight = remember { mutableStateOf(sharedPrefs.getBoolean(KEY_IS_OVERWEIGHT, false)) }
    val isSedentary = remember { mutableStateOf(sharedPrefs.getBoolean(KEY_IS_SEDENTARY, false)) }
    val isHeavyDrinker = remember { mutableStateOf(sharedPrefs.getBoolean(KEY_IS_HEAVY_DRINKER, false)) }
    val isPoorDiet = remember { mutableStateOf(sharedPrefs.getBoolean(KEY_IS_POOR_DIET, false)) }
    // getString is nullable in its signature, so the elvis keeps gender a non-null String.
    val gender = remember { mutableStateOf(sharedPrefs.getString(KEY_GENDER, "FEMALE") ?: "FEMALE") } // default female (+5y avg)

    // Initial value only: the entry screen opens automatically only on first run, and afterwards
    // only through onEdit.
    val showEntry = remember { mutableStateOf(birthMillis.value == null) }

    if (showEntry.value) {
        // The current values are passed in so editing opens prefilled. Cancel is offered only when
        // a birth date is already saved, because on first run there is no dashboard to return to.
        EntryScreen(
            prefilledMillis = birthMillis.value,
            prefilledSmoker = isSmoker.value,
            prefilledOverweight = isOverweight.value,
            prefilledSedentary = isSedentary.value,
            prefilledHeavyDrinker = isHeavyDrinker.value,
            prefilledPoorDiet = isPoorDiet.value,
            prefilledGender = gender.value,
            onSave = { millis, smoker, overweight, sedentary, heavy, poor, g ->
                sharedPrefs.edit().apply {
                    putLong(KEY_BIRTH_MILLIS, millis)
                    putBoolean(KEY_IS_SMOKER, smoker)
                    putBoolean(KEY_IS_OVERWEIGHT, overweight)
                    putBoolean(KEY_IS_SEDENTARY, sedentary)
                    putBoolean(KEY_IS_HEAVY_DRINKER, heavy)
                    putBoolean(KEY_IS_POOR_DIET, poor)
                    putString(KEY_GENDER, g)
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the widget refresh launched below already reads the new
                    // values.
                    apply()
                }
                birthMillis.value = millis
                isSmoker.value = smoker
                isOverweight.value = overweight
                isSedentary.value = sedentary
                isHeavyDrinker.value = heavy
                isPoorDiet.value = poor
                gender.value = g
                showEntry.value = false
                scope.launch {
                    // Runs in a coroutine because updateMonthsLeftWidget is a suspend function;
                    // the scope is tied to this composition and is cancelled if the composition
                    // leaves.
                    Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
                    updateMonthsLeftWidget(context)
                }
            },
            onCancel = if (birthMillis.value != null) ({ showEntry.value = false }) else null
        )
    } else {
        // When showEntry is false a birth date is normally present; if it is null, nothing is
        // drawn.
        birthMillis.value?.let { millis ->
            DashboardScreen(
                birthMillis = millis,
                isSmoker = isSmoker.value,
                isOverweight = isOverweight.value,
                isSedentary = isSedentary.value,
                isHeavyDrinker = isHeavyDrinker.value,
                isPoorDiet = isPoorDiet.value,
                gender = gender.value,
                onEdit = { showEntry.value = true }
            )
        }
    }
}

/**
 * Holds its own editable copies of every value, so nothing is persisted until onSave runs; Cancel
 * simply discards them.
 */
@Composable
fun EntryScreen(
    prefilledMillis: Long? = null,
    prefilledSmoker: Boolean = false,
    prefilledOverweight: Boolean = false,
    prefilledSedentary: Boolean = false,
    prefilledHeavyDrinker: Boolean = false,
    prefilledPoorDiet: Boolean = false,
    prefilledGender: String = "FEMALE",
    onSave: (Long, Boolean, Boolean, Boolean, Boolean, Boolean, String) -> Unit,
    onCancel: (() -> Unit)? = null
) {
    val scrollState = rememberScrollState()
    // remember has no key, so prefilled values are read only on first composition, and later
    // changes to the parameters are ignored while this screen stays shown.
    val birthMillis = remember { mutableStateOf(prefilledMillis) }
    val isSmoker = remember { mutableStateOf(prefilledSmoker) }
    val isOverweight = remember { mutableStateOf(prefilledOverweight) }
    val isSedentary = remember { mutableStateOf(prefilledSedentary) }
    val isHeavyDrinker = remember { mutableStateOf(prefilledHeavyDrinker) }
    val isPoorDiet = remember { mutableStateOf(prefilledPoorDiet) }
    val gender = remember { mutableStateOf(prefilledGender) } // "MALE" or "FEMALE"

    // Seeds the picker with the saved birth date so it opens on the current selection.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = prefilledMillis)
    val showDatePicker = remember { mutableStateOf(false) }
    // Formats in UTC so the label shows the same calendar day the picker returned, for example a
    // month name, day and year.
    val formatter = remember { SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBg)
            .verticalScroll(scrollState)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "NUMBER THY DAYS",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge.copy(color = Gold, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        )
        Spacer(Modifier.height(24.dp))
        Text(
            BIBLE_VERSE,
            color = TextLight,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(48.dp))

        Text("When were you born?", color = Gold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))

        OutlinedButton(
            onClick = { showDatePicker.value = true },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Gold)
        ) {
            // Shows a placeholder until a date has been confirmed.
            Text(
                text = birthMillis.value?.let { formatter.format(Date(it)) } ?: "Select your birthday",
                fontSize = 18.sp
            )
        }
        if (showDatePicker.value) {
            // OK copies the picker's selection only if one exists; Cancel or dismiss leave the
            // stored date unchanged. The picker state keeps its last selection, so reopening shows
            // that selection even after a cancel.
            DatePickerDialog(
                onDismissRequest = { showDatePicker.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        datePickerState.selectedDateMillis?.let { birthMillis.value = it }
                        showDatePicker.value = false
                    }) { Text("OK") }
                },
                dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("Cancel") } }
            ) { DatePicker(state = datePickerState) }
        }

        Spacer(Modifier.height(48.dp))

        // Gender section — explicit MALE/FEMALE radios
        Text("Your gender", color = Gold, style = MaterialTheme.typography.titleLarge)
        Text("(affects estimated lifespan based on averages)", color = Color(0xFFAAAAAA), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        // Gender is held as the literal strings "MALE" or "FEMALE"; DashboardScreen and the widget
        // compare against "FEMALE" only.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = gender.value == "MALE",
                    onClick = { gender.value = "MALE" },
                    colors = RadioButtonDefaults.colors(selectedColor = Gold)
                )
                Text("Male", color = TextLight)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = gender.value == "FEMALE",
                    onClick = { gender.value = "FEMALE" },
                    colors = RadioButtonDefaults.colors(selectedColor = Gold)
                )
                Text("Female", color = TextLight)
            }
        }

        Spacer(Modifier.height(48.dp))

        // Lifestyle risk factors
        Text("Health & Lifestyle Factors", color = Gold, style = MaterialTheme.typography.titleLarge)
        Text("These are backed by major studies showing >2 years impact", color = Color(0xFFAAAAAA), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(24.dp))

        // Each toggle flips only its own state; the screen's state is the single owner of these
        // flags until saved.
        RiskToggle("Current smoker", isSmoker.value) { isSmoker.value = it }
        Spacer(Modifier.height(20.dp))
        RiskToggle("Overweight (BMI 30+)", isOverweight.value) { isOverweight.value = it }
        Spacer(Modifier.height(20.dp))
        RiskToggle("Mostly sedentary (little/no regular exercise)", isSedentary.value) { isSedentary.value = it }
        Spacer(Modifier.height(20.dp))
        RiskToggle("Heavy alcohol use (>14 drinks/week or binge regularly)", isHeavyDrinker.value) { isHeavyDrinker.value = it }
        Spacer(Modifier.height(20.dp))
        RiskToggle("Poor diet (low fruits, vegetables, whole grains)", isPoorDiet.value) { isPoorDiet.value = it }

        Spacer(Modifier.height(48.dp))

        // The button is disabled until a date is chosen, and the let also skips onSave if the date
        // is still null.
        Button(
            onClick = {
                birthMillis.value?.let { millis ->
                    onSave(millis, isSmoker.value, isOverweight.value, isSedentary.value, isHeavyDrinker.value, isPoorDiet.value, gender.value)
                }
            },
            modifier = Modifier.fillMaxWidth(0.7f),
            enabled = birthMillis.value != null,
            colors = ButtonDefaults.buttonColors(containerColor = Gold)
        ) { Text("Number My Days", fontSize = 18.sp) }

        // The Cancel button appears only when the caller supplied a callback, which
        // NumberThyDaysApp does only for edits.
        if (onCancel != null) {
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onCancel) {
                Text("Cancel", color = Color(0xFFAAAAAA))
            }
        }

        Spacer(Modifier.height(64.dp))
    }
}

/**
 * Stateless switch row whose caller owns the value. The label takes the leftover width through
 * weight, so long labels wrap instead of pushing the switch off the row.
 */
@Composable
fun RiskToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f).padding(end = 16.dp),
            color = TextLight,
            style = MaterialTheme.typography.bodyLarge
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.Black,
                checkedTrackColor = Gold,
                uncheckedThumbColor = Color.Gray,
                uncheckedTrackColor = Color(0xFF444444)
            )
        )
    }
}

@Composable
fun DashboardScreen(birthMillis: Long, isSmoker: Boolean, isOverweight: Boolean, isSedentary: Boolean, isHeavyDrinker: Boolean, isPoorDiet: Boolean, gender: String, onEdit: () -> Unit) {
    // Keyed on birthMillis, so the count is recomputed only when the birth date changes or the
    // screen is recomposed from scratch, for example after returning from edit.
    val monthsLived = remember(birthMillis) { calculateLivedMonths(birthMillis) }
    
    // Lifespan in years from the base, the reductions and the bonus, floored at 40. Example: a
    // male smoker who is overweight gets 90 - 10 - 5 = 75 years, which is 900 months.
    val adjustedLifeYears = run {
        // Each flag subtracts a fixed number of years, up to 25 in total; the widget uses the same
        // numbers.
        val reduction = (if (isSmoker) 10L else 0L) +
                       (if (isOverweight) 5L else 0L) +
                       (if (isSedentary) 3L else 0L) +
                       (if (isHeavyDrinker) 4L else 0L) +
                       (if (isPoorDiet) 3L else 0L)
        val genderBonus = if (gender == "FEMALE") FEMALE_BONUS_YEARS else 0L
        (BASE_YEARS - reduction + genderBonus).coerceAtLeast(40L)
    }
    val totalMonths = 12L * adjustedLifeYears
    // Clamped so anyone past the estimate sees 0 rather than a negative count.
    val monthsLeft = (totalMonths - monthsLived).coerceAtLeast(0)
    // Fraction of the estimate already lived, capped at 1; for example 407 / 900 is about 0.452.
    val progress = if (totalMonths > 0) (monthsLived.toFloat() / totalMonths).coerceAtMost(1f) else 0f

    // Birth year read in UTC, matching calculateLivedMonths and the picker's UTC millis.
    val birthYear = remember(birthMillis) { Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = birthMillis }.get(Calendar.YEAR) }
    // Adds whole years to the birth year and ignores the birth month; for example birth year Y
    // with 75 years gives Y + 75.
    val probableDeathYear = birthYear + adjustedLifeYears

    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBg)
            .verticalScroll(scrollState)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "NUMBER THY DAYS",
                style = MaterialTheme.typography.titleLarge.copy(color = Gold, fontWeight = FontWeight.Bold)
            )
            // Switches the parent back to EntryScreen, prefilled with the current values.
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = "Edit birthday", tint = Gold)
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            BIBLE_VERSE,
            color = Color(0xFFAAAAAA),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        Spacer(Modifier.height(32.dp))

        Text("You've already lived", color = TextLight, style = MaterialTheme.typography.titleMedium)
        Text("$monthsLived months", style = MaterialTheme.typography.headlineLarge.copy(color = Gold, fontSize = 42.sp, fontWeight = FontWeight.Black))
        Spacer(Modifier.height(24.dp))
        Text("You probably have", color = TextLight, style = MaterialTheme.typography.titleMedium)
        Text("$monthsLeft months left", style = MaterialTheme.typography.headlineLarge.copy(color = Gold, fontSize = 42.sp, fontWeight = FontWeight.Black))
        Spacer(Modifier.height(8.dp))
        Text(
            "Probable death year",
            color = Color(0xFFAAAAAA),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            "$probableDeathYear",
            style = MaterialTheme.typography.headlineLarge.copy(color = Gold, fontSize = 36.sp, fontWeight = FontWeight.Black)
        )
        Spacer(Modifier.height(24.dp))

        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .height(10.dp),
            color = Gold,
            trackColor = Color(0xFF333333)
        )
        // toInt truncates, so 0.452 shows as 45%.
        Text("${(progress * 100).toInt()}% through your adjusted life", color = Color(0xFFAAAAAA), style = MaterialTheme.typography.labelLarge)

        Spacer(Modifier.height(40.dp))

        Text("YOUR LIFE IN MONTHS", style = MaterialTheme.typography.titleLarge.copy(color = Gold))
        Text("Each square = 1 month • 12 per year • scroll to explore your timeline", color = Color(0xFF666666), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)

        Spacer(Modifier.height(16.dp))

        // One row per year, one square per month
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // totalMonths is always 12 times a whole number of years, so remainingMonths is
            // currently always 0 and the partial row never shows.
            val fullYears = totalMonths / 12
            val remainingMonths = (totalMonths % 12).toInt()

            // Full rows (each = 1 year, 12 squares)
            for (row in 0 until fullYears.toInt()) {
                // One row per year, with 12 equal squares for its months.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(1.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until 12) {
                        // Months are counted from 0 at birth, and squares with an index below
                        // monthsLived are gold. With 407 lived, row 33 column 10 (index 406) is
                        // gold and column 11 (index 407) is not.
                        val monthIndex = row * 12 + col
                        val isLived = monthIndex < monthsLived
                        // Weight plus a 1:1 aspect ratio makes every square the same size and
                        // spreads them across the full width.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .background(if (isLived) Gold else Color(0xFF2A2A2A))
                                .border(0.4.dp, Color(0xFF444444))
                        )
                    }
                }
            }

            // Leftover months row
            if (remainingMonths > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(1.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until remainingMonths) {
                        // Computed in Long because fullYears is a Long.
                        val monthIndex = fullYears * 12L + col
                        val isLived = monthIndex < monthsLived
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .background(if (isLived) Gold else Color(0xFF2A2A2A))
                                .border(0.4.dp, Color(0xFF444444))
                        )
                    }
                    // Fill rest of the 12 with empty
                    for (col in remainingMonths until 12) {
                        // Transparent fillers keep the partial row's squares the same width as
                        // those in full rows.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .background(Color.Transparent)
                        )
                    }
                }
            }
        }

        // Jesus warning section
        Spacer(Modifier.height(48.dp))
        Text(
            "A Warning from Jesus – The Parable of the Rich Fool",
            style = MaterialTheme.typography.titleLarge.copy(color = Gold),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        // Parable with Jesus’s words in red
        val parableText = buildAnnotatedString {
            // The whole parable gets the light colour first; each later addStyle span overrides
            // that colour inside its own range.
            withStyle(SpanStyle(color = TextLight)) { append(RICH_FOOL_PARABLE) }
            // Highlight the quoted speech within the parable
            highlightJesusWords(this, "“The ground of a certain rich man yielded an abundant harvest. He thought to himself,")
            highlightJesusWords(this, "‘What shall I do? I have no place to store my crops.’")
            highlightJesusWords(this, "“Then he said,")
            // This phrase contains a nested quotation, and it is still matched as one exact
            // substring.
            highlightJesusWords(this, "‘This is what I’ll do. I will tear down my barns and build bigger ones, and there I will store my surplus grain. And I’ll say to myself, “You have plenty of grain laid up for many years. Take life easy; eat, drink and be merry.”’")
            highlightJesusWords(this, "“But God said to him,")
            highlightJesusWords(this, "‘You fool! This very night your life will be demanded from you. Then who will get what you have prepared for yourself?’")
            highlightJesusWords(this, "“This is how it will be with whoever stores up things for themselves but is not rich toward God.”")
            // The rest remains TextLight
        }
        Text(
            text = parableText,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Start,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        Spacer(Modifier.height(16.dp))
        Text(
            PARABLE_REFLECTION,
            color = Gold,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 32.dp)
        )

        Spacer(Modifier.height(32.dp))

        // Fixed footer text; it does not change with the chosen flags.
        Text(
            "Make every month count.\nYou are rich with God — live like it.\n\n(Adjustments from major studies: smoking -10y, gender averages, etc.)",
            color = Color(0xFFBBBBBB),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 32.dp)
        )

        Spacer(Modifier.height(64.dp))
    }
}

// Colors the first occurrence of text within the parable
private fun highlightJesusWords(builder: AnnotatedString.Builder, text: String) {
    // indexOf returns the first occurrence, or -1 when the phrase is absent, in which case nothing
    // is coloured and no error is raised.
    val startIndex = RICH_FOOL_PARABLE.indexOf(text)
    if (startIndex != -1) {
        // The end index is exclusive, so the span covers exactly text.length characters.
        builder.addStyle(SpanStyle(color = JESUS_WORDS_COLOR), startIndex, startIndex + text.length)
    }
}
