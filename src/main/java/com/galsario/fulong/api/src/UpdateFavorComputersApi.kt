/*
 * Builds a PUT to user/preference that edits the favourite-computer list and types the reply as
 * FulongUPreferenceJson.
 */
package com.galsario.fulong.api.src

import com.galsario.fulong.FulongContext
import com.galsario.fulong.api.BaseApi
import com.galsario.fulong.executor.ExecutorRequest
import com.galsario.fulong.json.FulongUPreferenceJson

class UpdateFavorComputersApi(context: FulongContext) : BaseApi(context) {

    override fun getApiCode(): Int = 79
    override fun getActionName(): String = "update_preference"

    init {
        path = "user/preference"
    }

    /**
     * Each call passes a single string to addArrayParam under its own key, add_favor_computers or
     * rm_favor_computers, so additions and removals travel as separate array parameters.
     */
    fun addFavorComputers(computers: String) {
        addArrayParam("add_favor_computers", computers)
    }

    override fun getResponseType(): Class<FulongUPreferenceJson> = FulongUPreferenceJson::class.java

    fun removeFavorComputers(computers: String) {
        addArrayParam("rm_favor_computers", computers)
    }

    override fun getHttpMethod(): ExecutorRequest.HttpMethod = ExecutorRequest.HttpMethod.PUT
}
