/*
 * Shows one saved sample, loaded from disk by the file name passed in the FILE_NAME extra, as rows
 * that come from ResultAdapter. Tapping a MINMAX cell expands that cylinder's rows and collapses
 * all the others. While the adapter's plot is in NAVIGATION mode, touches on the list are moved
 * into the plot's coordinates and sent to it. The delete, share and back buttons open a confirm
 * dialog, open ShareView, or close the screen. Results from the dialog are passed back to the
 * caller as RESULT_OK or RETEST_VIEW.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

class ResultView : Activity() {
    private lateinit var resultAdapter: ResultAdapter // 결과 보기 Adapter

    private lateinit var sampleData: Samples

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.result_view)

        // The !! throws if the activity is started without the FILE_NAME extra.
        val fileName = intent.getStringExtra(FILE_NAME)!!
        this.sampleData = Samples.readFromDisk(this, fileName)

        // 결과 표시를 위한 Adapter 설정
        resultAdapter = ResultAdapter(this, R.layout.result_view, this.sampleData)
        findViewById<ListView>(R.id.resultList).adapter = resultAdapter

        // 결과 테이블 셀 클릭 이벤트 리스너 (cylinder MIN/MAX 시에 하위 컬럼 접고 펼치기)
        findViewById<ListView>(R.id.resultList).setOnItemClickListener { parent, v, pos, id ->
            val cellInfo = resultAdapter.getCellInfo(pos)

            // Only MINMAX cells respond to a tap; any other cell type gets no sound and no change.
            if (cellInfo.cellType == ResultAdapter.CellType.MINMAX) {

                MainActivity.buttonEffectPlay()

                // 이벤트 처리 위치의 cylinder만 접힘 상태 역전시키고 나머지는 접음
                for (i in resultAdapter.expandedCylinder.indices)
                    // Leaves at most one cylinder expanded. For example, with [true, false,
                    // false], tapping cylinder 0 gives all false, and tapping cylinder 2 gives
                    // [false, false, true].
                    resultAdapter.expandedCylinder[i] =
                        if (i == cellInfo.cylnIdx) resultAdapter.expandedCylinder[i].not() else false

                // The number of rows changes when a cylinder folds or unfolds, so the whole list
                // has to be rebuilt.
                resultAdapter.notifyDataSetChanged()

                // 클릭한 셀을 목록 상단으로 스크롤
                findViewById<ListView>(R.id.resultList).smoothScrollToPositionFromTop(pos, 0)
            }
        }

        // 타이틀바 객체 위치 설정
        findViewById<ImageView>(R.id.titleBar).layoutParams =
            MainActivity.layout.getSize(LayoutManager.ObjectID.TITLE_BAR)
        MainActivity.layout.setViewPos(findViewById<ImageButton>(R.id.backBtn), LayoutManager.ObjectID.TITLE_BAR_BACK)
        MainActivity.layout.setViewPos(findViewById<TextView>(R.id.titleLabel), LayoutManager.ObjectID.TITLE_BAR_TITLE)

        // 결과 뷰 타이틀바 문자열 표시
        findViewById<TextView>(R.id.titleLabel).text = if (sampleData.title.isEmpty()) sampleData.makeTitle() else sampleData.title
        findViewById<TextView>(R.id.titleLabel).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            MainActivity.layout.getTextSize(LayoutManager.ObjectID.TITLE_BAR_TITLE)
        )
        findViewById<TextView>(R.id.titleLabel).setTypeface(Typeface.createFromAsset(assets, "Roboto-Regular.ttf"))

        // 타이틀 바를 최상위로 이동
        findViewById<FrameLayout>(R.id.titleBarLayout).z = 1f

        // 버튼 아이콘 설정
        var drawable = StateListDrawable()
        // Selected has to come before enabled, because the first matching state wins.
        drawable.addState(
            intArrayOf(android.R.attr.state_selected),
            getDrawable(R.drawable.eepv700_trash_on_btn_icon)
        )
        drawable.addState(
            intArrayOf(android.R.attr.state_enabled),
            getDrawable(R.drawable.eepv700_trash_btn_icon)
        )
        findViewById<ImageButton>(R.id.deleteBtn).setImageDrawable(drawable)


        // Returning true consumes the touch so the ListView does not scroll while the plot is
        // being moved; false leaves normal list handling in place.
        findViewById<ListView>(R.id.resultList).setOnTouchListener { v, event ->
            if (resultAdapter.plot.displayMode == GraphView.DisplayMode.NAVIGATION) {

                // 이벤트 좌표계를 ListView에서 plot으로 변경해서 전달해 준다.
                val listViewLocation = IntArray(2)
                v.getLocationOnScreen(listViewLocation)
                // Event coordinates start out relative to the ListView. Adding its screen position
                // turns them into screen coordinates, and subtracting the plot's screen position
                // makes them plot-local. Example: list at y=200, plot at y=500, a touch at y=350
                // maps to 550 on screen and then to 50 in the plot.
                event.offsetLocation(listViewLocation[0].toFloat(), listViewLocation[1].toFloat())

                val plotLocation = IntArray(2)
                resultAdapter.plot.getLocationOnScreen(plotLocation)
                event.offsetLocation(-plotLocation[0].toFloat(), -plotLocation[1].toFloat())

                resultAdapter.plot.onTouchEvent(event)
                true
            }
            else
                false
        }
    }

    fun buttonClicked(view: View) {
        MainActivity.buttonEffectPlay()

        when (view.id) {
            R.id.backBtn -> {
                // Any result other than RETEST_VIEW only makes ResultListView reload its list.
                this.setResult(Activity.RESULT_OK, Intent())
                super.onBackPressed()
            }

            R.id.deleteBtn -> {

                val deleteIntent = Intent(this, DeleteConfirmDlg::class.java)
                // Passes the same file name on, so the dialog acts on the sample shown here.
                deleteIntent.putExtra(FILE_NAME, intent.getStringExtra(FILE_NAME))
                startActivityForResult(deleteIntent, DELETE_CONFIRM_DLG)
            }

            R.id.shareBtn -> {
                val shareIntent = Intent(this, ShareView::class.java)
                shareIntent.putExtra(FILE_NAME, intent.getStringExtra(FILE_NAME))
                startActivity(shareIntent)
            }
        }
    }

    @Override
    override fun onBackPressed() {
        this.setResult(Activity.RESULT_OK, Intent())
        super.onBackPressed()
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A confirmed delete closes this screen, because its file is gone, and the list underneath
        // then reloads.
        if (requestCode == DELETE_CONFIRM_DLG && resultCode == Activity.RESULT_OK) {
            this.setResult(Activity.RESULT_OK, Intent())
            super.onBackPressed()
        }

        if (requestCode == RETEST_VIEW && resultCode == Activity.RESULT_OK) {
            // Passes RETEST_VIEW on as the result code, which also makes ResultListView close
            // itself.
            this.setResult(RETEST_VIEW, Intent())
            super.onBackPressed()
        }
    }
    companion object {
        const val FILE_NAME = "file name"
        /**
         * DELETE_CONFIRM_DLG and RETEST_VIEW serve as request codes, and RETEST_VIEW also serves
         * as a result code returned to ResultListView.
         */
        const val DELETE_CONFIRM_DLG = 1
        const val RETEST_VIEW = 2
        const val SAVE_CONFIRM = "save confirm"
    }
}
