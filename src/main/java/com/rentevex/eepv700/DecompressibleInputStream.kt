package com.rentevex.eepv700

import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * 역직렬화 시에 serialVersionUID 가 변경되었을때 InvalidClassException 에러발생을 막기 위한 Util
 * */
class DecompressibleInputStream(`in`: InputStream) : ObjectInputStream(`in`) {

    @Throws(IOException::class, ClassNotFoundException::class)
    override fun readClassDescriptor(): ObjectStreamClass {
        // If the class is not found locally, the descriptor from the stream is kept.
        var osc = super.readClassDescriptor()
        var clazz: Class<*>
        try {
            clazz = Class.forName(osc.name)
        } catch (e: ClassNotFoundException) {
            return osc

        }

        //현재 버젼에서의 클래스 정의에서의 serialVersionUID 를 얻는다.
        //serialVersionUID 을 별도로 명명하지 않은 경우에는 자동으로 부여된다.
        val localClassDescriptor = ObjectStreamClass.lookup(clazz)
        if (localClassDescriptor != null) {
            val localSUID = localClassDescriptor.serialVersionUID
            // On a UID mismatch the local descriptor is used, so no InvalidClassException is
            // thrown. The stream data is then read with the local field layout.
            if (osc.serialVersionUID != localSUID) {
                osc = localClassDescriptor
            }
        }
        return osc
    }

}
