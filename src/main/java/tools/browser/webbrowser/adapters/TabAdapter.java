/*
 * Shows open tabs as a draggable list through BaseQuickAdapter, which calls convert for each row.
 * convert highlights the row whose adapter position equals activeIndex with the blue corner shape,
 * then fills in the title and thumbnail. A tab with no thumbnail gets the home drawable instead.
 */
package tools.browser.webbrowser.adapters;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.DraggableModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.Tab;

public class TabAdapter extends BaseQuickAdapter<Tab, BaseViewHolder> implements DraggableModule {

    private List<Tab> mTabList;
    /**
     * Position of the highlighted tab. It starts at 0, and rows only show a new value once they
     * are bound again.
     */
    private int activeIndex = 0;

    public void setActiveIndex(int i){
        activeIndex = i;
    }

    public int getActiveIndex(){
        return activeIndex;
    }

    public TabAdapter(List<Tab> mTabList) {
        super(R.layout.tab_manage_item, mTabList);
    }

    @Override
    protected void convert(BaseViewHolder helper, Tab item) {
        if(activeIndex == helper.getAdapterPosition()){
            helper.setBackgroundResource(R.id.tab_item_layout, R.drawable.shape_corner_blue);
        }else{
            helper.setBackgroundResource(R.id.tab_item_layout, R.drawable.shape_corner);
        }

        helper.setText(R.id.tab_item_title, item.getTitle());

        if(item.getThumbnail() != null){
            helper.setImageBitmap(R.id.tab_item_thumbnail, item.getThumbnail());
        }else{
            helper.setImageResource(R.id.tab_item_thumbnail, R.drawable.home);
        }
    }
}
