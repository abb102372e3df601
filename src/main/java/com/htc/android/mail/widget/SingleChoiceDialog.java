/*
 * A dialog of type ac that carries a selected index, built through its Builder, whose b() returns
 * createDialog. createDialog makes the dialog from b.a and passes the dialog's d to b.a. It then
 * sets cancelability, the cancel listener and the key listener from b.n, b.o and b.q, the last
 * only when non-null, and sets the index from b.D.
 */
package com.htc.android.mail.widget;

import android.content.Context;

public class SingleChoiceDialog extends com.htc.lib1.cc.widget.ac{
    public static class Builder extends com.htc.lib1.cc.widget.ac.a_2{

        @Override
        public com.htc.lib1.cc.widget.ac b(){
            return createDialog();
        }

        public Builder(Context context){
            super(context);
            // The Builder's own selectIndex starts at -1; createDialog takes the index from b.D,
            // not from this field.
            selectIndex = -1;
        }

        public SingleChoiceDialog createDialog(){
            SingleChoiceDialog singlechoicedialog = new SingleChoiceDialog(b.a);
            b.a(singlechoicedialog.d);
            singlechoicedialog.setCancelable(b.n);
            singlechoicedialog.setOnCancelListener(b.o);
            if(b.q != null)
                singlechoicedialog.setOnKeyListener(b.q);
            singlechoicedialog.setSelectIndex(b.D);
            return singlechoicedialog;
        }

        public int selectIndex;
    }


    protected SingleChoiceDialog(Context context){
        super(context);
        // The index stays -1 until setSelectIndex stores another value.
        selectIndex = -1;
    }

    public void setSelectIndex(int i){
        selectIndex = i;
    }

    public int getSelectIndex(){
        return selectIndex;
    }

    public int selectIndex;
}
