/*
 * Shows a checkable list of search options passed in through fragment arguments and limits how
 * many a non-VIP user may check. newInstance stores the items and an id in a Bundle, and
 * onCreateView reads them back and builds a ListadoBusquedaAdapter with a click listener. Each tap
 * goes through that listener to check, which toggles the matching item and keeps the filter count
 * in AppMelsavo in step. Callers read the checked items, all items and the id through the public
 * getters, which return zero or an empty list while the adapter is still null.
 */
package com.melsavo.app.tags;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melsavo.app.BusquedaAdvancedFragment;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.ListadoBusquedaAdapter;
import com.melsavo.app.modelos.SearchItem;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

public class BusquedaOpciones1Fragment extends Fragment{
    /**
     * Stays -1 until loadItems copies the argument.
     */
    private int idArray=-1;
    private Context contexto;
    private ArrayList<SearchItem> items=new ArrayList<>();
    private ListadoBusquedaAdapter adapter;
    View view;
    private BusquedaAdvancedFragment.BtnClickListener btncl;
    private ListView lista;

    public BusquedaOpciones1Fragment() {
    }

    /**
     * The data goes into the argument Bundle so a fragment rebuilt by the system through the
     * no-argument constructor still finds it.
     */
    public static BusquedaOpciones1Fragment newInstance(ArrayList<SearchItem> items, int idarray) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("items",items);
        args.putInt("idarray",idarray);
        BusquedaOpciones1Fragment fragment = new BusquedaOpciones1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_busqueda_opts, container, false);

        contexto = container.getContext();

        lista = (ListView) view.findViewById(R.id.list);

        // The adapter calls this listener when a row's check is tapped, routing the tap into
        // check.
        btncl = new BusquedaAdvancedFragment.BtnClickListener() {
            @Override
            public void onClickCheck(SearchItem item) {
                BusquedaOpciones1Fragment.this.check(item);
            }
        };

        // Must run before the adapter is built, because it replaces the empty items list with the
        // one the adapter receives.
        loadItems();

        adapter = new ListadoBusquedaAdapter(getActivity(), items, btncl);

        lista.setAdapter(adapter);

        return view;
    }

    private void loadItems() {
        items = getArguments().getParcelableArrayList("items");
        idArray = getArguments().getInt("idarray");
    }

    private void check(SearchItem item) {
        // Only the first item with a matching id is handled before the loop breaks. If no id
        // matches, nothing changes and no redraw happens.
        for (int i=0;i<items.size();i++){
            if(items.get(i).getId()==item.getId()){
                if(item.getCheck()==1){ // está marcado --> desmarcarlo
                    item.setCheck(0);
                    // Unchecking skips the limit test and always lowers the global count by one.
                    adapter.updateEstado(0,item.getId());
                    AppMelsavo.getInstance().restaAdvancedFilters();
                }else{ // no esta marcado --> marcarlo
                    // Marking is allowed while the filters already counted in AppMelsavo plus
                    // this list's checked items total less than one, or for any user whose
                    // getVip() is not 0. For example, with 0 counted and 0 checked a non-VIP user
                    // can mark one item; with 1 counted the premium dialog opens instead.
                    if(AppMelsavo.getInstance().getTotalsAdvancedFilters()+adapter.getNumElementosChecked()<1 || AppMelsavo.getInstance().getUsuario().getVip()!=0){
                        item.setCheck(1);
                        adapter.updateEstado(1,item.getId());
                        AppMelsavo.getInstance().sumaAdvancedFilters();
                    }else{
                        Utiles.showDialogPrevScreenPremium(getActivity(), getString(R.string.pop_vip1_titulo), getString(R.string.pop_vip1_description), 13, null, null, 0);
                    }
                }
                // Also runs after a refused mark, so the row is redrawn in its current state.
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Before onCreateView the adapter is null, so the catch returns 0.
     */
    public int getTotals(){
        try{
            return adapter.getElementosChecked().size();
        }catch (Exception e){
            return 0;
        }
    }

    public ArrayList<SearchItem> getChecked(){
        try{
            return adapter.getElementosChecked();
        }catch (Exception e){
            return new ArrayList<SearchItem>();
        }
    }

    public ArrayList<SearchItem> getItems(){
        try{
            return adapter.getElementos();
        }catch (Exception e){
            return new ArrayList<SearchItem>();
        }
    }

    public int getIdArray(){
        return idArray;
    }
}
