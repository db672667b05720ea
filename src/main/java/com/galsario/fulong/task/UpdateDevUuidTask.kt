/*
 * Runs a task that asks the server to replace an old device UUID with a new one. The constructor
 * stores both IDs, and the setters can change them before the task runs. In state 0 it builds a
 * DevUuidUpdateApi from the stored IDs and submits it tagged as state 1; that branch only reads
 * the response code before passing to FulongTask.
 */
package com.galsario.fulong.task

import com.galsario.fulong.FulongContext
import com.galsario.fulong.api.BaseApi
import com.galsario.fulong.api.DevUuidUpdateApi
import com.galsario.fulong.response.ApiResponse

class UpdateDevUuidTask(context: FulongContext, oldUid: String, newUid: String) : FulongTask(context) {
    private var oldUid: String
    fun getNewUid(): String {
        return newUid
    }

    fun getOldUid(): String {
        return oldUid
    }

    fun setNewUid(newUid: String) {
        this.newUid = newUid
    }

    fun setOldUid(oldUid: String) {
        this.oldUid = oldUid
    }

    private var newUid: String

    init {
        this.oldUid = oldUid
        this.newUid = newUid
    }


    override fun onResult(state: Int, api: BaseApi?, result: Int, response: ApiResponse?): Boolean {
        when (state) {
            1 -> if (result == 2) {
                response!!.getCode()
            }
            0 -> {
                val context: FulongContext = getConfig()
                val key: DevUuidUpdateApi = DevUuidUpdateApi(context)
                // The new ID goes first and the old one second, in the order updateUid expects.
                key.updateUid(newUid, oldUid)
                submitRequest(1, key)
            }
        }
        return super.onResult(state, api, result, response)
    }
}
