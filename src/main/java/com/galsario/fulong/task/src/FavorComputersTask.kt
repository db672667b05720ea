/*
 * Runs a task that edits the user's favourite computers and keeps the preferences the server sends
 * back. Callers set an add or a remove list, and state 0 then builds an UpdateFavorComputersApi
 * and submits it tagged as state 1. When state 1 sees result 2 and code 20200, the reply data is
 * stored for getResult; otherwise the result stays null.
 */
package com.galsario.fulong.task.src

import com.galsario.fulong.FulongContext
import com.galsario.fulong.api.BaseApi
import com.galsario.fulong.api.src.UpdateFavorComputersApi
import com.galsario.fulong.json.FulongUPreferenceJson
import com.galsario.fulong.response.ApiResponse
import com.galsario.fulong.task.FulongTask

class FavorComputersTask(context: FulongContext) : FulongTask(context) {
    private var addComputers: String? = null
    private var removeComputers: String? = null
    private var result: FulongUPreferenceJson? = null

    fun getResult(): FulongUPreferenceJson? {
        return result
    }

    fun setAddComputers(value: String) {
        this.addComputers = value
    }

    fun setRemoveComputers(value: String) {
        this.removeComputers = value
    }

    override fun onResult(state: Int, api: BaseApi?, result: Int, response: ApiResponse?): Boolean {
        when (state) {
            1 -> if (result == 2) {
                val code: Int = response!!.getCode()
                if (code == 20200) {
                    this.result =
                        response.getData() as FulongUPreferenceJson
                }
            }
            0 -> {
                val context: FulongContext = getConfig()
                val key = UpdateFavorComputersApi(context)
                // Each request carries only one list. If addComputers is set, removeComputers is
                // ignored, so when both are set only the additions are sent.
                if (addComputers != null) key.addFavorComputers(addComputers ?: "") else key.removeFavorComputers(
                    removeComputers ?: ""
                )
                submitRequest(1, key)
            }
        }
        return super.onResult(state, api, result, response)
    }
}
