/*
 * Runs a task that fetches the user's preferences. In state 0 it submits a GetPreferenceApi tagged
 * as state 1. When that call returns result 2 with code 20200, the data is cast to
 * FulongPreferenceJson and kept for getPreference. Any other outcome leaves preference unchanged.
 */
package com.galsario.fulong.task.src

import com.galsario.fulong.FulongContext
import com.galsario.fulong.api.BaseApi
import com.galsario.fulong.api.src.GetPreferenceApi
import com.galsario.fulong.json.FulongPreferenceJson
import com.galsario.fulong.response.ApiResponse
import com.galsario.fulong.task.FulongTask

class GetPreferenceTask(context: FulongContext) : FulongTask(context) {
    private var preference: FulongPreferenceJson? = null

    fun getPreference(): FulongPreferenceJson? {
        return preference
    }

    override fun onResult(state: Int, api: BaseApi?, result: Int, response: ApiResponse?): Boolean {
        when (state) {
            1 -> if (result == 2) {
                val code: Int = response!!.getCode()
                if (code == 20200) {
                    // The cast matches the response type that GetPreferenceApi declares.
                    preference = response.getData() as FulongPreferenceJson
                }
            }
            0 -> {
                val context: FulongContext = getConfig()
                val key = GetPreferenceApi(context)
                submitRequest(1, key)
            }
        }
        return super.onResult(state, api, result, response)
    }
}
