/*
 * Lists the saved sample result files and lets the user open one in ResultView by tapping it. The
 * adapter is built once in onCreate from Samples.getSampleFileList, and its logList is replaced
 * and refreshed each time ResultView returns, because a file may have been deleted there. If
 * ResultView answers with ResultView.RETEST_VIEW, this screen closes as well, so that result goes
 * on to the screen below. The delete button only flips its own selected state and asks the adapter
 * to redraw.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

class ResultListView : Activity() {
    /**
     * Request code for launching ResultView; onActivityResult only handles results that carry this
     * code.
     */
    private val RESULT_VIEW: Int = 1

    private lateinit var logListAdapter: LogListAdapter
    private var deletedFileNamePosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.result_list_view)

        val sampleFileList = Samples.getSampleFileList(this)

        // 결과 목록 뷰 설정
        logListAdapter = LogListAdapter(this, R.layout.result_list_item, sampleFileList)
        findViewById<ListView>(R.id.resultList).adapter = logListAdapter

        // 목록을 클릭하면 그 결과를 표시하는 Activity를 시작함
        findViewById<ListView>(R.id.resultList).setOnItemClickListener { parent, v, pos, id ->
            MainActivity.buttonEffectPlay()
            deletedFileNamePosition = pos

            val resultIntent = Intent(this, ResultView::class.java)
            // The adapter item at the tapped position goes out as the FILE_NAME extra, which
            // ResultView reads with !! and so must be present.
            resultIntent.putExtra(ResultView.FILE_NAME, logListAdapter.getItem(pos))
            startActivityForResult(resultIntent, RESULT_VIEW)
        }


        // 타이틀바 객체 위치 설정
        findViewById<ImageView>(R.id.titleBar).layoutParams =
            MainActivity.layout.getSize(LayoutManager.ObjectID.TITLE_BAR)
        MainActivity.layout.setViewPos(findViewById<ImageButton>(R.id.backBtn), LayoutManager.ObjectID.TITLE_BAR_BACK)
        MainActivity.layout.setViewPos(findViewById<TextView>(R.id.titleLabel), LayoutManager.ObjectID.TITLE_BAR_TITLE)

        // 결과 뷰 타이틀바 문자열 표시
        findViewById<TextView>(R.id.titleLabel).text = getString(R.string.RESULTS)

        findViewById<TextView>(R.id.titleLabel).setTextSize(TypedValue.COMPLEX_UNIT_PX,
            MainActivity.layout.getTextSize(LayoutManager.ObjectID.TITLE_BAR_TITLE))
        findViewById<TextView>(R.id.titleLabel).setTypeface(Typeface.createFromAsset(assets, "Roboto-Regular.ttf"))

        // 타이틀 바를 최상위로 이동
        findViewById<FrameLayout>(R.id.titleBarLayout).z = 1f

        // 버튼 아이콘 설정
        var drawable = StateListDrawable()
        // StateListDrawable uses the first state that matches, so the selected state must be added
        // before the enabled one; in the reverse order an enabled button would always show the
        // plain trash icon.
        drawable.addState(
            intArrayOf(android.R.attr.state_selected),
            getDrawable(R.drawable.eepv700_trash_on_btn_icon)
        )
        drawable.addState(
            intArrayOf(android.R.attr.state_enabled),
            getDrawable(R.drawable.eepv700_trash_btn_icon)
        )
        findViewById<ImageButton>(R.id.deleteBtn).setImageDrawable(drawable)
    }

    fun buttonClicked(view: View) {
        MainActivity.buttonEffectPlay()

        when (view.id) {
            R.id.backBtn -> {
                super.onBackPressed()
            }

            R.id.deleteBtn -> {
                // Flips the selected state, which swaps the icon through the drawable above, then
                // has the list rebuild its rows.
                findViewById<ImageButton>(R.id.deleteBtn).isSelected =
                    findViewById<ImageButton>(R.id.deleteBtn).isSelected.not()
                logListAdapter.notifyDataSetChanged()
            }
        }
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == RESULT_VIEW) {
            // RETEST_VIEW makes this list close too; the reload below still runs because finishing
            // does not happen at once.
            if (resultCode == ResultView.RETEST_VIEW) {
                super.onBackPressed()
            }
            // Reloads from storage on every return from ResultView, since that screen may have
            // deleted the file that was opened.
            val sampleFileList = Samples.getSampleFileList(this)
            logListAdapter.logList = sampleFileList
            logListAdapter.notifyDataSetChanged()
        }
    }
}
