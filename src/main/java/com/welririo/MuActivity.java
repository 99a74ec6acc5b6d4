package com.welririo;

import com.google.androidgamesdk.GameActivity;

/**
 * La actividad del juego. El juego nativo llama a MuSoftKeyboard y MuApkInstaller por JNI; aquí
 * solo se pasa el tipo y las opciones del campo de texto por MuSoftKeyboard.
 */
public class MuActivity extends GameActivity {
    @Override
    public void setImeEditorInfoFields(int inputType, int actionId, int imeOptions) {
        super.setImeEditorInfoFields(MuSoftKeyboard.imeInputType(inputType), actionId,
                MuSoftKeyboard.imeOptions(inputType, imeOptions));
    }
}
