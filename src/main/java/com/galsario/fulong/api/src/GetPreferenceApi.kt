/*
 * Describes a request to user/preference whose reply is typed as FulongPreferenceJson; it adds no
 * parameters and inherits its HTTP method from BaseApi.
 */
package com.galsario.fulong.api.src

import com.galsario.fulong.FulongContext
import com.galsario.fulong.api.BaseApi
import com.galsario.fulong.json.FulongPreferenceJson

class GetPreferenceApi(context: FulongContext) : BaseApi(context) {
    override fun getApiCode(): Int = 78

    override fun getActionName(): String = "preference"

    override fun getResponseType(): Class<FulongPreferenceJson> = FulongPreferenceJson::class.java

    init {
        path = "user/preference"
    }
}
