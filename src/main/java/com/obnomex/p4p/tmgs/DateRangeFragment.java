/*
 * Lets the user pick a start and end date for a filter, either from a list of predefined periods
 * or with two date widgets that open on demand. onCreate reads the date bounds, the period list
 * and an optional range limit from the arguments, and onCreateView then builds one row per period
 * in an ExclusiveSwitchGroup. A click on a date row lazily adds a DatePicker (API 21 and up) or a
 * CalendarView (older) to that row's container. Their change callbacks write filterState, keep the
 * start from passing the end, refresh both labels and highlight the matching period. Picking a
 * period writes both dates and dismisses the dialog.
 */
package com.obnomex.p4p.tmgs;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.uilib.ExclusiveSwitchGroup;
import com.obnomex.uilib.SwitchSelectListener;
import com.obnomex.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class DateRangeFragment extends TmgsFilterDialog implements View.OnClickListener, CalendarView.OnDateChangeListener, DatePicker.OnDateChangedListener, SwitchSelectListener
{
	/**
	 * Predefined periods. Row i of the option group shows options.get(i), so an index from the
	 * group indexes this list directly.
	 */
	protected List<TimePeriod> options;
	protected Date minDate, maxDate;
	protected ExclusiveSwitchGroup optionGroup;
	protected View startDateView, endDateView;
	protected CalendarView startCalendar, endCalendar;
	protected DatePicker startPicker, endPicker;
	protected ViewGroup startContainer, endContainer, predefinedContainer;
	protected TextView startText, endText;
	protected SimpleDateFormat dateFormat;
	/**
	 * Optional range limit. When it is set, moving one end recomputes the other end through
	 * filterState.applyFromRange or applyToRange.
	 */
	protected DateOffset selectedRange;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View baseView = inflater.inflate(R.layout.tmgs_filter_dates, container, false);

		startDateView = baseView.findViewById(R.id.filter_date_start);
		startDateView.setOnClickListener(this);

		endDateView = baseView.findViewById(R.id.filter_date_end);
		endDateView.setOnClickListener(this);

		startText = baseView.findViewById(R.id.filter_date_start_text);
		endText = baseView.findViewById(R.id.filter_date_end_text);

		startContainer = baseView.findViewById(R.id.filter_date_start_container);
		endContainer = baseView.findViewById(R.id.filter_date_end_container);

		predefinedContainer = baseView.findViewById(R.id.filter_date_options);
		predefinedContainer.removeAllViews();

		// onCreate runs before onCreateView in the fragment lifecycle, so options is already
		// parsed when this line runs.
		final int nPredef = options.size();
		final View[] opts = new View[nPredef];

		for (int i = 0; i < nPredef; ++i)
		{
			final View optView = inflater.inflate(R.layout.tmgs_filter_date_option, predefinedContainer, false);

			opts[i] = optView;

			predefinedContainer.addView(optView);

			final TimePeriod map = options.get(i);

			((TextView) optView).setText(map.describe(getContext()));
		}

		// With an unchanged range, no date match is tried and the period of CUSTOM kind is
		// highlighted. Otherwise the period whose dates match exactly is highlighted, or none
		// (-1).
		final int selOpt = indexOfSelectedOption(filter.isDateRangeChanged());

		optionGroup = new ExclusiveSwitchGroup(selOpt, opts);
		optionGroup.setOnSelectListener(this);

		return baseView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The asterisks mark the bold part for setDateText: a single one opens it before the day,
		// and a double one closes it after the month.
		dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());

		minDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
		maxDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));
		options = TimePeriod.parse(getArguments().getString("PREDEF_OPTIONS_STR"), minDate, maxDate);
		selectedRange = DateOffset.parse(getArguments().getString("SELECTED_DATES_RANGE_LIMIT"));
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		// The pickers and calendars stay null until the user first opens a date row, so on a fresh
		// dialog these calls only refresh the two labels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The dates shown on resume come from filter, while edits made in this dialog go to
			// filterState.
			bindPicker(startPicker, startText, filter.getStartDate(), minDate, maxDate);
			bindPicker(endPicker, endText, filter.getEndDate(), minDate, maxDate);
		}
		else
		{
			bindCalendar(startCalendar, startText, filter.getStartDate(), minDate, maxDate);
			bindCalendar(endCalendar, endText, filter.getEndDate(), minDate, maxDate);
		}
	}

	/**
	 * Bind date picker to input date
	 *
	 * @param picker    DatePicker to be bound
	 * @param input     Input to be bound to this view
	 * @param minDate   Date
	 * @param maxDate   Date
	 */
	private void bindPicker(final DatePicker picker, TextView textView, final Date input, final Date minDate, final Date maxDate)
	{
		if (picker != null)
		{
			final Calendar cal = Calendar.getInstance();

			cal.setTime(DateUtil.startOfDay(input));

			picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

			// The minimum is the start of the first day and the maximum the end of the last day,
			// so both boundary days stay selectable.
			picker.setMinDate(DateUtil.startOfDay(minDate).getTime());
			picker.setMaxDate(DateUtil.endOfDay(maxDate).getTime());
		}

		if (textView != null)
		{
			setDateText(textView, input);
		}
	}

	/**
	 * Bind calendar view to input date
	 *
	 * @param calendar  Calendar view to be bound
	 * @param input     Input to be bound to this view
	 * @param minDate   Date
	 * @param maxDate   Date
	 */
	private void bindCalendar(final CalendarView calendar, TextView textView, final Date input, final Date minDate, final Date maxDate)
	{
		if (calendar != null)
		{
			// Weeks start on Monday; the check skips the setter when the value already matches.
			if (calendar.getFirstDayOfWeek() != Calendar.MONDAY)
			{
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
			}

			// Unlike bindPicker, the calendar receives the input time as is, without moving it to
			// the start of the day.
			calendar.setMinDate(DateUtil.startOfDay(minDate).getTime());
			calendar.setMaxDate(DateUtil.endOfDay(maxDate).getTime());
			calendar.setDate(input.getTime());
		}

		if (textView != null)
		{
			setDateText(textView, input);
		}
	}

	@Override
	public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		if (view == startPicker)
		{
			// Example: with the end on the 10th and the user picking the 12th as start, the start
			// is after the end, so the end moves to the 12th too. Otherwise, if a range limit
			// exists, the end is recomputed from it.
			filterState.setFromDateParts(year, monthOfYear, dayOfMonth);

			final Date selected = filterState.getFromDate();

			if (selected.after(filterState.getToDate()))
			{
				filterState.setToDate(selected);

				if (endPicker != null)
				{
					final Calendar cal = Calendar.getInstance();

					cal.setTime(selected);

					// updateDate on a picker with this listener calls back into this method for
					// that picker. Comparing year, month and day first skips the call when the
					// picker already shows the date.
					if (endPicker.getYear() != cal.get(Calendar.YEAR) ||
							endPicker.getMonth() != cal.get(Calendar.MONTH) ||
							endPicker.getDayOfMonth() != cal.get(Calendar.DATE))
					{
						endPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					}
				}
			}
			else if (selectedRange != null)
			{
				filterState.applyFromRange(selectedRange);

				if (endPicker != null)
				{
					final Calendar cal = Calendar.getInstance();

					cal.setTime(filterState.getToDate());

					if (endPicker.getYear() != cal.get(Calendar.YEAR) ||
							endPicker.getMonth() != cal.get(Calendar.MONTH) ||
							endPicker.getDayOfMonth() != cal.get(Calendar.DATE))
					{
						endPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					}
				}
			}
		}
		else if (view == endPicker)
		{
			// This mirrors the start branch. An end before the start pulls the start back to it;
			// otherwise the range limit, when set, recomputes the start.
			filterState.setToDateParts(year, monthOfYear, dayOfMonth);

			final Date selected = filterState.getToDate();

			if (selected.before(filterState.getFromDate()))
			{
				filterState.setFromDate(selected);

				if (startPicker != null)
				{
					final Calendar cal = Calendar.getInstance();

					cal.setTime(selected);

					if (startPicker.getYear() != cal.get(Calendar.YEAR) ||
							startPicker.getMonth() != cal.get(Calendar.MONTH) ||
							startPicker.getDayOfMonth() != cal.get(Calendar.DATE))
					{
						startPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					}
				}
			}
			else if (selectedRange != null)
			{
				filterState.applyToRange(selectedRange);

				final Calendar cal = Calendar.getInstance();

				cal.setTime(filterState.getFromDate());

				if (startPicker != null && (startPicker.getYear() != cal.get(Calendar.YEAR) ||
						startPicker.getMonth() != cal.get(Calendar.MONTH) ||
						startPicker.getDayOfMonth() != cal.get(Calendar.DATE)))
				{
					startPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				}
			}
		}

		setDateText(startText, filterState.getFromDate());
		setDateText(endText, filterState.getToDate());

		// Passing true forces the match against the predefined periods. A manual edit that equals
		// a period highlights that period, and any other range clears the highlight with -1.
		final int selected = indexOfSelectedOption(true);

		optionGroup.selectOption(selected, false);
	}

	@Override
	public final void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
	{
		View favView = null;

		// Applies the same rules as onDateChanged, but for the CalendarView used below API 21.
		if (view == startCalendar)
		{
			filterState.setFromDateParts(year, month, dayOfMonth);

			final Date selected = filterState.getFromDate();

			if (selected.after(filterState.getToDate()))
			{
				filterState.setToDate(selected);

				view.setDate(selected.getTime());
			}
			else if (selectedRange != null)
			{
				filterState.applyFromRange(selectedRange);

				if (endCalendar != null)
				{
					final Date input = filterState.getToDate();

					endCalendar.setDate(input.getTime());
				}
			}

			favView = startDateView;
		}
		else if (view == endCalendar)
		{
			filterState.setToDateParts(year, month, dayOfMonth);

			final Date selected = filterState.getToDate();

			if (selected.before(filterState.getFromDate()))
			{
				filterState.setFromDate(selected);

				view.setDate(selected.getTime());
			}
			else if (selectedRange != null)
			{
				filterState.applyToRange(selectedRange);

				if (startCalendar != null)
				{
					final Date input = filterState.getFromDate();

					startCalendar.setDate(input.getTime());
				}
			}

			favView = endDateView;
		}

		// performClick runs onClick for the row whose calendar changed. Its container is open, so
		// the click collapses it. onClick also clears the highlight, which the selectOption call
		// below then replaces.
		if (favView != null)
		{
			favView.performClick();
		}

		setDateText(startText, filterState.getFromDate());
		setDateText(endText, filterState.getToDate());

		final int selected = indexOfSelectedOption(true);

		optionGroup.selectOption(selected, false);
	}

	@Override
	public final boolean onOptionSelected(ExclusiveSwitchGroup group, int option)
	{
		// Negative indexes, as sent by onClick when it clears the highlight, select no period and
		// change nothing.
		if (option < 0)
		{
			return true;
		}

		endContainer.setVisibility(View.GONE);
		startContainer.setVisibility(View.GONE);

		final TimePeriod selected = options.get(option);

		// Example: a period whose computed start is the 1st and end the 7th shows these dates in
		// both labels and in any widgets already created, and then becomes filterState's range.
		final Date start = selected.computeStartDate();
		final Date end = selected.computeEndDate();

		setDateText(startText, start);
		setDateText(endText, end);

		// updateDate here triggers onDateChanged, which may write filterState and apply the range
		// limit. The two setters after this block run last, so the period's own dates are what
		// remains.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (startPicker != null)
			{
				final Calendar cal = Calendar.getInstance();

				cal.setTime(start);

				startPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
			}

			if (endPicker != null)
			{
				final Calendar cal = Calendar.getInstance();

				cal.setTime(end);

				endPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
			}
		}
		else
		{
			if (startCalendar != null)
			{
				startCalendar.setDate(start.getTime());
			}

			if (endCalendar != null)
			{
				endCalendar.setDate(end.getTime());
			}
		}

		filterState.setFromDate(start);
		filterState.setToDate(end);

		dismiss();

		return true;
	}

	@Override
	public final void onClick(View v)
	{
		if (v == startDateView)
		{
			// Opening one container closes the other, so at most one date widget is visible; a
			// second click on the same row closes it.
			if (startContainer.getVisibility() == View.VISIBLE)
			{
				startContainer.setVisibility(View.GONE);
			}
			else
			{
				startContainer.setVisibility(View.VISIBLE);
				endContainer.setVisibility(View.GONE);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// The picker is created once and then kept in its container; later clicks only
				// rebind it to the current filterState date.
				if (startPicker == null)
				{
					startPicker = new DatePicker(getContext(), null, R.style.TmgsDatePicker);

					startPicker.setCalendarViewShown(false);

					final Calendar cal = Calendar.getInstance();

					cal.setTime(DateUtil.startOfDay(filterState.getFromDate()));

					startPicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), this);

					startContainer.addView(startPicker);
				}

				bindPicker(startPicker, startText, filterState.getFromDate(), minDate, maxDate);
			}
			else
			{
				if (startCalendar == null)
				{
					startCalendar = new CalendarView(getContext());

					startCalendar.setOnDateChangeListener(this);

					startContainer.addView(startCalendar);
				}

				bindCalendar(startCalendar, startText, filterState.getFromDate(), minDate, maxDate);
			}

			// A manual date edit no longer follows a chosen period, so the highlight is cleared.
			optionGroup.selectOption(-1, false);
		}
		else if (v == endDateView)
		{
			if (endContainer.getVisibility() == View.VISIBLE)
			{
				endContainer.setVisibility(View.GONE);
			}
			else
			{
				endContainer.setVisibility(View.VISIBLE);
				startContainer.setVisibility(View.GONE);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				if (endPicker == null)
				{
					endPicker = new DatePicker(getContext(), null, R.style.TmgsDatePicker, R.style.TmgsDatePicker);

					endPicker.setCalendarViewShown(false);

					final Calendar cal = Calendar.getInstance();

					cal.setTime(DateUtil.startOfDay(filterState.getFromDate()));

					endPicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), this);

					endContainer.addView(endPicker);
				}

				bindPicker(endPicker, endText, filterState.getToDate(), minDate, maxDate);
			}
			else
			{
				if (endCalendar == null)
				{
					endCalendar = new CalendarView(getContext());

					endCalendar.setOnDateChangeListener(this);

					endContainer.addView(endCalendar);
				}

				bindCalendar(endCalendar, endText, filterState.getToDate(), minDate, maxDate);
			}

			optionGroup.selectOption(-1, false);
		}
	}

	private int indexOfSelectedOption(boolean find)
	{
		final Date startDate = filterState.getFromDate();
		final Date endDate = filterState.getToDate();

		// a custom range is matched against the options, the full range selects the option of the all-dates kind
		if ((!startDate.equals(minDate) || !endDate.equals(maxDate)) && find)
		{
			for (int i = 0; i < options.size(); ++i)
			{
				final TimePeriod selected = options.get(i);

				final Date start = selected.computeStartDate();
				final Date end = selected.computeEndDate();

				// Date.equals compares milliseconds, so a period matches only if its computed
				// start and end equal filterState's dates exactly; the first match wins.
				if (start.equals(startDate) &&
						end.equals(endDate))
				{
					return i;
				}
			}
		}
		else
		{
			// Reached when find is false or when the range spans exactly minDate to maxDate. It
			// returns the first period of CUSTOM kind, or -1 if there is none.
			for (int i = 0; i < options.size(); ++i)
			{
				final TimePeriod selected = options.get(i);

				if (selected.kind == PeriodType.CUSTOM)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Bind labels (Friday, 1. January 2016) to date text views
	 *
	 * @param view  TextView to be bound
	 * @param date  Date to be bound to this view
	 */
	private void setDateText(TextView view, Date date)
	{
		// "**" is replaced before "*" so that the closing mark is not read as two opening marks.
		// For a formatted text of the form "Day, *d. Month** year", only "d. Month" ends up bold.
		view.setText(Html.fromHtml(dateFormat.format(date).replace("**", "</b>").replace("*", "<b>")), TextView.BufferType.SPANNABLE);
	}
}
